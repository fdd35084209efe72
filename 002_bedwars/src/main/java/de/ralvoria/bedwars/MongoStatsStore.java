/*
 * Stores player statistics in the "stats" sub-document of each player's document and answers
 * ranking queries over them. Loading accepts a UUID or a username, runs an aggregation that ranks
 * all documents by the configured ranking stat before picking out the player, and caches that rank
 * under "bedwars:cache_rank". Saving gathers the values of every registered stat set plus the
 * stored attributes, drops the rank keys, and converts number types from outside the JDK before
 * replacing the field. The leaderboard reads a sorted page and parses both stats and properties
 * from each document, while the position query reuses the ranking pipeline. Failures are printed,
 * and the consumer is still called.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.com.mongodb.BasicDBObject;
import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoCursor;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Aggregates;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Filters;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Sorts;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOneModel;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Updates;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.WindowOutputFields;
import de.ralvoria.bedwars.libraries.org.bson.Document;
import de.ralvoria.bedwars.libraries.org.bson.conversions.Bson;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

class MongoStatsStore extends MongoPlayerStore implements StorageHandler.StatsStore {

    MongoStatsStore(final MongoStorage connector) {
        super(connector);
    }

    @Override
    public void loadStats(final Either<UUID, String> playerIdOrUsername, final DataLoadCallback<PlayerStatsData> callback) {
        // One loader serves both kinds of lookup. It gets the online flag from checkOnline for a
        // UUID, or false for a username.
        final Consumer<Boolean> loader = online -> {
            PlayerStatsData data = null;

            try {
                final UUID playerUUID;
                final Bson filter;

                if (playerIdOrUsername.hasLeft()) {
                    playerUUID = playerIdOrUsername.left();
                    filter = Filters.eq("uuid", playerUUID.toString());
                } else {
                    playerUUID = null;
                    // A username is matched through the stored "bedwars:username" property, and
                    // the UUID then comes from the document that is found.
                    filter = Filters.eq("properties.bedwars:username", playerIdOrUsername.right());
                }

                // The window stage ranks the whole collection first, with a null partition, and
                // only then does match pick out the player. If match ran first, the one remaining
                // document would always get rank 1. Ties share a rank, so values 50, 50 and 40
                // give ranks 1, 1 and 3.
                final Document doc = getCollection()
                        .aggregate(Arrays.asList(
                                Aggregates.setWindowFields(
                                        null,
                                        Sorts.descending("stats." + ConfigValue.ranking_sortation.getId()),
                                        WindowOutputFields.rank("rank")),
                                Aggregates.match(filter)))
                        .first();

                if (doc == null) {
                    // An unknown player gets empty stats and a rank one past the estimated
                    // document count. On the username path the UUID stays null.
                    data = new PlayerStatsData(playerUUID, false, !online);
                    data.set("bedwars:cache_rank", getCollection().estimatedDocumentCount() + 1, AttributeChangeCause.INITIALIZATION);
                } else {
                    data = parseStats(doc, playerUUID, !online);

                    int rank = doc.getInteger("rank", -1);

                    // Without a rank field the same fallback applies; for example, 200 documents
                    // give rank 201.
                    if (rank == -1)
                        rank = (int) (getCollection().estimatedDocumentCount() + 1);

                    data.set("bedwars:cache_rank", rank, AttributeChangeCause.INITIALIZATION);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                callback.onDataLoad(data, online);
            }
        };

        if (playerIdOrUsername.hasLeft())
            checkOnline(playerIdOrUsername.left(), loader);
        else
            runAsync(() -> loader.accept(false));
    }

    /**
     * Each stored field is read as a Number. The UUID comes from the document when none is given.
     */
    PlayerStatsData parseStats(final Document doc, @Nullable UUID playerUUID, boolean isOffline) {
        if (playerUUID == null)
            playerUUID = UUID.fromString(doc.getString("uuid"));

        final Document json = doc.get("stats", Document.class);
        final PlayerStatsData data = new PlayerStatsData(playerUUID, false, isOffline);

        if (json == null)
            return data;

        for (String key : json.keySet())
            data.set(key, json.get(key, Number.class), AttributeChangeCause.INITIALIZATION);

        return data;
    }

    /**
     * Stat set values are put in first and stored attributes after them, so an attribute with the
     * same id wins. Rank keys are removed last, so cached ranks are never written to the database.
     */
    private Map<String, Number> collectStats(final PlayerStatsData stats) {
        final Map<String, Number> values = new HashMap<>();

        // stats
        Registries.statSets.getValues().stream()
                .forEach(s -> values.put(s.getId(), s.getValue(stats)));

        // attributes
        stats.entrySet()
                .forEach(entry -> values.put(entry.getKey(), entry.getValue()));

        values.keySet().removeAll(PlayerStatsData.RANK_STAT_KEYS);
        
        return values;
    }

    /** Sets the player's whole "stats" field to his collected values. */
    private Bson statsUpdate(final PlayerStatsData stats) {
        return Updates.set("stats", Updates.combine(collectStats(stats).entrySet().stream()
                .map(entry -> {
                    Number v = entry.getValue();

                    // store number types outside the JDK as plain long or double
                    if (!v.getClass().getName().startsWith("java")) {
                        // For example, a value of 3.0 is stored as the long 3 and 2.5 as the
                        // double 2.5.
                        if (v.doubleValue() % 1 == 0)
                            v = v.longValue();
                        else
                            v = v.doubleValue();
                    }

                    return new BasicDBObject(entry.getKey(), v);
                })
                .collect(Collectors.toList())));
    }

    @Override
    public void saveStats(final PlayerStatsData stats, @Nullable final Runnable callback) {
        runAsync(() -> {
            try {
                getCollection().updateOne(
                        Filters.eq("uuid", stats.getPlayerUUID().toString()),
                        statsUpdate(stats),
                        new de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions().upsert(true));
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (callback != null)
                    callback.run();
            }
        });
    }

    @Override
    public void saveAllStats(final Collection<PlayerStatsData> batch, @Nullable final Runnable callback) {
        // Empty input completes at once, since bulkWrite needs at least one request.
        if (batch.isEmpty()) {
            if (callback != null)
                callback.run();

            return;
        }

        runAsync(() -> {
            try {
                // Each player gets the same upserting replacement of "stats" as in saveStats.
                final List<UpdateOneModel<Document>> ops = batch.stream()
                        .map(stats -> new UpdateOneModel<Document>(
                                Filters.eq("uuid", stats.getPlayerUUID().toString()),
                                statsUpdate(stats),
                                new de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions().upsert(true)))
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

    @Override
    public void fetchLeaderboard(
            final PlayerStatSet stat,
            final int pageOffset,
            final int pageSize,
            final Consumer<Map.Entry<PlayerStatsData, PlayerProperties>[]> consumer) {
        runAsync(() -> {
            // A page size of zero skips the query. A negative size fails on the array allocation
            // before the try block, so the consumer is never called.
            if (pageSize == 0) {
                consumer.accept(new Map.Entry[0]);
                return;
            }

            // Slots past the last document found, or after a failure, stay null, so the consumer
            // must handle null entries.
            final Map.Entry<PlayerStatsData, PlayerProperties>[] arr = new Map.Entry[pageSize];

            try {
                final MongoCursor<Document> iter = getCollection().find()
                        .sort(Sorts.descending("stats." + stat.getId()))
                        .skip(pageOffset)
                        .limit(pageSize)
                        .iterator();

                for (int i = 0; i < pageSize && iter.hasNext(); i++) {
                    final Document doc = iter.next();
                    // The offline flag is the inverse of isInstantSyncActive, since no online
                    // check is made here.
                    final PlayerStatsData statsData = parseStats(doc, null, !isInstantSyncActive());
                    final PlayerProperties propertiesData = connector
                            .getPropertiesStore()
                            .parseProperties(doc, null, !isInstantSyncActive());

                    // The rank is the position on the page plus the offset; for example, offset 10
                    // gives the first entry rank 11. Unlike the aggregation rank, tied values get
                    // different numbers here.
                    statsData.set("bedwars:cache_rank", i + pageOffset + 1, AttributeChangeCause.INITIALIZATION);

                    arr[i] = new AbstractMap.SimpleEntry<>(statsData, propertiesData);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                consumer.accept(arr);
            }
        });
    }

    @Override
    public void fetchLeaderboardPosition(
            final UUID playerUUID,
            final PlayerStatSet stat,
            final Consumer<Integer> consumer) {
        runAsync(() -> {
            // The consumer receives -1 only if an exception happens before the fallback is
            // applied.
            int position = -1;

            try {
                final Document doc = getCollection()
                    .aggregate(Arrays.asList(
                            Aggregates.setWindowFields(
                                    null,
                                    Sorts.descending("stats." + stat.getId()),
                                    WindowOutputFields.rank("rank")),
                            Aggregates.match(Filters.eq("uuid", playerUUID.toString()))))
                    .first();

                if (doc != null)
                    position = doc.getInteger("rank", -1);

                // A missing document or a missing rank falls back to one past the estimated
                // document count.
                if (position == -1)
                    position = (int) (getCollection().estimatedDocumentCount() + 1);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                consumer.accept(position);
            }
        });
    }
}
