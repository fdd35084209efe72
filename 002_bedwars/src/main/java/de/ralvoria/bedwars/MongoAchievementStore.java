/*
 * Loads and saves each player's earned achievements as the "earned-achievements" sub-document of
 * the player's document, which is found by its "uuid" field. Loading goes through checkOnline,
 * reads the one matching document, and turns each achievement id and its stored timestamp into a
 * PlayerAchievementsData. Saving writes the timestamps back as ISO offset date-time strings,
 * either one player per update or many players in one bulk write. Every method reports through its
 * callback even when the database call throws, so callers see null data or a finished callback
 * instead of an exception.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.mongodb.BasicDBObject;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Filters;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOneModel;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Updates;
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

class MongoAchievementStore extends MongoPlayerStore implements StorageHandler.AchievementStore {

    MongoAchievementStore(final MongoStorage connector) {
        super(connector);
    }

    @Override
    public void loadPlayer(final UUID playerUUID, final DataLoadCallback<PlayerAchievementsData> callback) {
        // The callback gets the online flag from checkOnline, and the loaded data is marked
        // offline exactly when the player is not online.
        checkOnline(playerUUID, online -> {
            PlayerAchievementsData data = null;

            try {
                final Document doc = getCollection().find(Filters.eq("uuid", playerUUID.toString())).first();

                // Returning here still runs the finally block, so a player with no document gets
                // null data, the same as after an exception.
                if (doc == null)
                    return;

                data = parseAchievements(doc, playerUUID, !online);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                callback.onDataLoad(data, online);
            }
        });
    }

    /**
     * Takes the UUID from the document when none is given. Each stored value is either an ISO
     * offset date-time string or a Date. A Date is placed at the current default offset, and any
     * other type throws a ClassCastException, which loadPlayer catches.
     */
    private PlayerAchievementsData parseAchievements(final Document doc, @Nullable UUID playerUUID, boolean isOffline) {
        if (playerUUID == null)
            playerUUID = UUID.fromString(doc.getString("uuid"));

        final Document json = doc.get("earned-achievements", Document.class);
        final PlayerAchievementsData data = new PlayerAchievementsData(playerUUID, isOffline);

        if (json == null)
            return data;

        for (String key : json.keySet()) {
            final Object o = json.get(key);
            final OffsetDateTime date;

            if (o instanceof String)
                date = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse((String) o, OffsetDateTime::from);
            else
                date = ((Date) o).toInstant().atOffset(OffsetDateTime.now().getOffset());

            data.earnById(key, true);
            data.setEarnDateById(key, date);
        }

        // Clears the dirty flag after the loaded entries are filled in, so the object starts out
        // unchanged.
        data.setDirty(false);
        return data;
    }

    @Override
    public void savePlayer(final PlayerAchievementsData playerAchievements, @Nullable final Runnable callback) {
        runAsync(() -> {
            try {
                // Each earned id becomes a key holding its ISO offset date-time string. The set
                // replaces the whole field, so ids missing from the map are dropped from the
                // document.
                final Bson map = Updates.combine(playerAchievements.getEarnDateMap().entrySet().stream()
                        .map(entry -> new BasicDBObject(entry.getKey(), DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(entry.getValue())))
                        .collect(Collectors.toList()));

                // Upsert creates the document when the player has none yet.
                getCollection().updateOne(
                        Filters.eq("uuid", playerAchievements.getPlayerUUID().toString()),
                        Updates.set("earned-achievements", map),
                        new de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions().upsert(true));
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Runs whether or not the write failed, so the callback alone does not show
                // success.
                if (callback != null)
                    callback.run();
            }
        });
    }

    @Override
    public void saveAllPlayers(final Collection<PlayerAchievementsData> players, @Nullable final Runnable callback) {
        // An empty batch finishes at once on the calling thread, because bulkWrite rejects an
        // empty list of requests.
        if (players.isEmpty()) {
            if (callback != null)
                callback.run();

            return;
        }

        runAsync(() -> {
            try {
                // Builds the same field replacement as savePlayer, one upserting update per
                // player, so that all of them go to the server in a single bulkWrite.
                final List<UpdateOneModel<Document>> ops = players.stream()
                        .map(playerAchievements -> {
                            final Bson map = Updates.combine(playerAchievements.getEarnDateMap().entrySet().stream()
                                    .map(entry -> new BasicDBObject(entry.getKey(), DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(entry.getValue())))
                                    .collect(Collectors.toList()));

                            return new UpdateOneModel<Document>(
                                    Filters.eq("uuid", playerAchievements.getPlayerUUID().toString()),
                                    Updates.set("earned-achievements", map),
                                    new de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions().upsert(true));
                        })
                        .collect(Collectors.toList());

                getCollection().bulkWrite(ops);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.run();
            }
        });
    }
}
