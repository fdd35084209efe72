/*
 * Loads and saves each player's earned achievements as the earned-achievements subdocument of
 * their player-data document, matched by uuid. loadProfile takes the shared lock through
 * acquireLock, parses the stored id-to-date map and marks the profile read-only when the lock flag
 * is false. saveProfile and saveProfileBatch rewrite that whole subdocument with ISO offset date
 * strings and upsert the player document. Database work runs through runOnConnector, and errors
 * are printed while callbacks still run.
 */
package de.ralvoria.bedwars.storage.mongodb;

import de.ralvoria.bedwars.PlayerAchievements;
import de.ralvoria.bedwars.StorageHandlers;
import de.ralvoria.bedwars.DataLoadCallback;
import de.ralvoria.bedwars.libraries.com.mongodb.BasicDBObject;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Filters;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOneModel;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Updates;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.WriteModel;
import de.ralvoria.bedwars.libraries.org.bson.Document;
import de.ralvoria.bedwars.libraries.org.bson.conversions.Bson;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

class MongoDBHandlerAchievements extends AbstractMongoDBHandler implements StorageHandlers.AchievementsHandler {

    MongoDBHandlerAchievements(final MongoDBStorage storage) {
        super(storage);
    }

    @Override
    public void loadProfile(final UUID player, final DataLoadCallback<PlayerAchievements> callback) {
        // online is the flag from acquireLock. False makes the profile read-only and is also
        // passed on as the second callback argument.
        acquireLock(player, online -> {
            PlayerAchievements ach = null;
            boolean failed = false;

            try {
                final Document doc = getCollection()
                        .find(Filters.eq("uuid", player.toString()))
                        .first();

                // The return still passes through finally, so a player with no document yields a
                // null profile. For an online player the call is onDataLoad(null, false).
                if (doc == null)
                    return;

                ach = parseAchievements(doc, player, !online);
            } catch (final Throwable t) {
                t.printStackTrace();
                failed = true;
            } finally {
                // Any exception during lookup or parsing leaves ach null and sends true as the
                // second argument.
                callback.onDataLoad(ach, failed || !online);
            }
        });
    }

    private PlayerAchievements parseAchievements(final Document doc, @Nullable UUID player, final boolean readOnly) {
        if (player == null)
            player = UUID.fromString(doc.getString("uuid"));

        final Document earnedDoc = doc.get("earned-achievements", Document.class);
        final PlayerAchievements ach = new PlayerAchievements(player, readOnly);

        if (earnedDoc == null)
            return ach;

        for (final String id : earnedDoc.keySet()) {
            final Object obj = earnedDoc.get(id);
            final OffsetDateTime date;

            // A value is either an ISO offset string, as the save methods write it, or a BSON
            // date, which is placed at the JVM's current offset. Any other type throws, and
            // loadProfile then reports a failure.
            if (obj instanceof String)
                date = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse((String) obj, OffsetDateTime::from);
            else
                date = ((Date) obj).toInstant().atOffset(OffsetDateTime.now().getOffset());

            ach.grantAchievement(id, true, true);
            ach.setEarnDateById(id, date);
        }

        // Resets the dirty flag after the stored grants are replayed, so the parsed profile does
        // not count as changed.
        ach.setDirty(false);
        return ach;
    }

    @Override
    public void saveProfile(final PlayerAchievements ach, @Nullable final Runnable callback) {
        runOnConnector(() -> {
            try {
                // Maps each achievement id to its earn date formatted with ISO_OFFSET_DATE_TIME.
                // Updates.set then replaces the whole earned-achievements field, so ids missing
                // from getEarnDates are dropped from storage.
                final Bson update = Updates.combine(ach.getEarnDates().entrySet().stream()
                        .map(entry -> new BasicDBObject(entry.getKey(), DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(entry.getValue())))
                        .collect(Collectors.toList()));

                getCollection().updateOne(
                        Filters.eq("uuid", ach.getPlayerUUID().toString()),
                        Updates.set("earned-achievements", update),
                        new UpdateOptions().upsert(true)
                );
            } catch (final Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.run();
            }
        });
    }

    @Override
    public void saveProfileBatch(final Collection<PlayerAchievements> achievements, @Nullable final Runnable callback) {
        // An empty batch runs the callback at once on the caller's thread and skips bulkWrite,
        // which the driver rejects for an empty list.
        if (achievements.isEmpty()) {
            if (callback != null)
                callback.run();
            return;
        }

        runOnConnector(() -> {
            try {
                final List<WriteModel<Document>> writes = achievements.stream()
                        .map(ach -> {
                            final Bson update = Updates.combine(ach.getEarnDates().entrySet().stream()
                                    .map(entry -> new BasicDBObject(entry.getKey(), DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(entry.getValue())))
                                    .collect(Collectors.toList()));

                            // The cast widens the element type so the stream collects into the
                            // List of WriteModel that bulkWrite takes. Each model upserts one
                            // player's document.
                            return (WriteModel<Document>) new UpdateOneModel<Document>(
                                    Filters.eq("uuid", ach.getPlayerUUID().toString()),
                                    Updates.set("earned-achievements", update),
                                    new UpdateOptions().upsert(true)
                            );
                        })
                        .collect(Collectors.toList());

                // write everything
                getCollection().bulkWrite(writes);
            } catch (final Throwable t) {
                t.printStackTrace();
            } finally {
                // The callback runs after both success and failure, so callers can't tell whether
                // the batch was written.
                if (callback != null)
                    callback.run();
            }
        });
    }
}
