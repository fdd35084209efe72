/*
 * Stores each player's numeric stats as a JSON file of the form {"player-uuid": ..., "entries":
 * {key: {"value": n}}} and keeps the connector's index database in step. Loads and saves run
 * through runOnConnector and report to the caller's callback, printing errors rather than throwing
 * them. All file access goes through the shared file lock manager. For leaderboards, the index
 * supplies ordered UUIDs and ranks, and the values and properties are then read from each player's
 * files. The class also parses legacy XML stats for the migrator.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import lombok.SneakyThrows;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

class PlayerCacheStore extends FileStoreBase implements StorageHandlers.CacheStoreApi {

    PlayerCacheStore(final FileStorage storage) {
        super(storage);
    }

    /**
     * A name is resolved first through the index, then through the server's offline-player record.
     * An unknown name returns early, but the finally block still calls back with null stats and no
     * error. A missing cache file gives empty stats rather than an error, so new players load
     * normally.
     */
    @Override
    public void loadPlayer(final Either<UUID, String> uuidOrName, final DataLoadCallback<PlayerStats2> callback) {
        this.runOnConnector(() -> {
            PlayerStats2 stats = null;
            boolean dataError = false;

            try {
                UUID uuid = uuidOrName.hasLeft() ? uuidOrName.left() : null;
                if (uuid == null) {
                    // check index db
                    uuid = ((FileStorage) this.connector).indexDb.getUuidByUsername(uuidOrName.right());

                    // try grabbing the uuid through the server
                    if (uuid == null) {
                        final OfflinePlayer player = Bukkit.getOfflinePlayer(uuidOrName.right());

                        if (!player.hasPlayedBefore())
                            return;

                        uuid = player.getUniqueId();
                    }
                }

                final File file = getStatsFile(uuid, false);

                if (!file.exists())
                    stats = new PlayerStats2(uuid, false);
                else
                    stats = this.readPlayerCache(file, uuid);

                // get ranking
                stats.set("bedwars:cache_rank", ((FileStorage) this.connector).indexDb.getRank(uuid, Config2.ranking_sortation.getId()), AttributeChangeCause.INITIALIZATION);

                // reset changed state
                stats.setChanged(false);
            } catch (final Exception e) {
                e.printStackTrace();
                // stats keeps any value built so far. For example, if the file was read but
                // getRank failed, the callback gets both non-null stats and dataError true.
                dataError = true;
            } finally {
                callback.onDataLoad(stats, dataError);
            }
        });
    }

    /**
     * The parse result leaves the locked read lambda through an AtomicReference. An empty file
     * (which parses to null) and a file without an entries object both give empty stats. Every
     * entry must be an object holding a numeric value; otherwise an exception propagates to the
     * caller.
     */
    @SneakyThrows
    PlayerStats2 readPlayerCache(final File file, final UUID uuid) {
        final PlayerStats2 stats = new PlayerStats2(uuid, false);
        final AtomicReference<JsonObject> json = new AtomicReference<>();

        ServiceRegistry.fileLockManager.readFile(file, reader -> json.set(ConfigUtil.GSON.fromJson(reader, JsonObject.class)));

        if (json.get() == null)
            return stats;

        final JsonObject entriesJson = json.get().getAsJsonObject("entries");
        if (entriesJson == null)
            return stats;

        // set stat values
        for (final String statKey : entriesJson.keySet())
            stats.set(statKey, entriesJson.getAsJsonObject(statKey).get("value").getAsNumber(), AttributeChangeCause.INITIALIZATION);

        if (!stats.getPlayerUUID().equals(uuid))
            throw new IOException("UUID mismatch: Received another UUID than expected");

        return stats;
    }

    /**
     * Takes stats from the attributes of stats elements and the username from the text of the
     * user_name element. Unknown attributes and elements are ignored, and a non-numeric value
     * makes valueOf throw, which fails the whole file. Example: <stats wins="3" playTime="1200"/>
     * sets bedwars:wins to 3 and bedwars:play_time to 1200 as a long.
     */
    @Deprecated
    @SneakyThrows
    Map.Entry<PlayerStats2, LeaderboardEntry> readLegacyXmlStats(final File file, final UUID uuid) {
        final PlayerStats2 stats = new PlayerStats2(uuid, false);
        final LeaderboardEntry info = new LeaderboardEntry(uuid, false);

        try (final FileReader fileReader = new FileReader(file)) {
            final XMLInputFactory factory = XMLInputFactory.newInstance();

            // no DTDs or external entities
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

            final XMLStreamReader reader = factory.createXMLStreamReader(fileReader);

            while (reader.hasNext()) {
                final int event = reader.next();

                if (event == XMLStreamConstants.START_ELEMENT) {

                    if (reader.getLocalName().equals("stats")) {
                        // stats
                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                            final String attributeName = reader.getAttributeLocalName(i);
                            final String attributeText = reader.getAttributeValue(i);

                            if (attributeName.equals("wins"))
                                stats.set("bedwars:wins", Integer.valueOf(attributeText), AttributeChangeCause.INITIALIZATION);
                            else if (attributeName.equals("loses"))
                                stats.set("bedwars:loses", Integer.valueOf(attributeText), AttributeChangeCause.INITIALIZATION);
                            else if (attributeName.equals("kills"))
                                stats.set("bedwars:kills", Integer.valueOf(attributeText), AttributeChangeCause.INITIALIZATION);
                            else if (attributeName.equals("deaths"))
                                stats.set("bedwars:deaths", Integer.valueOf(attributeText), AttributeChangeCause.INITIALIZATION);
                            else if (attributeName.equals("bedsDestroyed"))
                                stats.set("bedwars:beds_destroyed", Integer.valueOf(attributeText), AttributeChangeCause.INITIALIZATION);
                            else if (attributeName.equals("roundsPlayed"))
                                stats.set("bedwars:rounds_played", Integer.valueOf(attributeText), AttributeChangeCause.INITIALIZATION);
                            else if (attributeName.equals("playTime"))
                                stats.set("bedwars:play_time", Long.valueOf(attributeText), AttributeChangeCause.INITIALIZATION);
                        }
                    } else if (reader.getLocalName().equals("user_name")) {
                        // username
                        info.set("bedwars:username", reader.getElementText(), AttributeChangeCause.INITIALIZATION);
                    }
                }
            }
        }

        return new AbstractMap.SimpleEntry<>(stats, info);
    }

    @Override
    public void savePlayer(final PlayerStats2 stats, @Nullable final Runnable onFinish) {
        this.runOnConnector(() -> {
            try {
                this.writePlayerCache(stats);
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (onFinish != null)
                    onFinish.run();
            }
        });
    }

    @Override
    public void savePlayerBatch(final Collection<PlayerStats2> statsList, @Nullable final Runnable onFinish) {
        // An empty batch is never scheduled; onFinish runs directly on the calling thread.
        if (statsList.isEmpty()) {
            if (onFinish != null)
                onFinish.run();
            return;
        }

        this.runOnConnector(() -> {
            try {
                // Each player is written in its own try, so one failure does not stop the rest.
                for (final PlayerStats2 stats: statsList) {
                    try {
                        this.writePlayerCache(stats);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                if (onFinish != null)
                    onFinish.run();
            }
        });
    }

    /**
     * Keys listed in PlayerStats2.INTERNAL_KEYS are left out of the file. The index is saved only
     * after writeFile returns, so an exception from the file write skips the index update.
     */
    void writePlayerCache(final PlayerStats2 stats) {
        final File file = getStatsFile(stats.getPlayerUUID(), true);

        ServiceRegistry.fileLockManager.writeFile(file, writer -> {
            final JsonObject json = new JsonObject();

            json.addProperty("player-uuid", stats.getPlayerUUID().toString());

            final JsonObject entriesJson = new JsonObject();

            for (final Map.Entry<String, Number> entry: stats.entrySet()) {
                if (PlayerStats2.INTERNAL_KEYS.contains(entry.getKey()))
                    continue;

                final String key = entry.getKey();
                final Number value = entry.getValue();
                final JsonObject statJson = new JsonObject();

                statJson.addProperty("value", value);
                entriesJson.add(key, statJson);
            }

            json.add("entries", entriesJson);

            ConfigUtil.GSON.toJson(json, writer);
        });

        ((FileStorage) this.connector).indexDb.saveStats(stats);
    }

    /**
     * Returns an array of exactly limit slots, filled by position. A slot stays null when the
     * index gave no UUID for it, when either file of that player is missing, or when reading them
     * failed. If the index query itself fails, the callback still receives the array with every
     * slot null.
     */
    @Override
    public void fetchLeaderboard(final PlayerStatSet statSet, final int offset, final int limit, final Consumer<Map.Entry<PlayerStats2, LeaderboardEntry>[]> callback) {
        this.runOnConnector(() -> {
            if (limit == 0) {
                callback.accept(new Map.Entry[0]);
                return;
            }

            @SuppressWarnings("unchecked")
            final Map.Entry<PlayerStats2, LeaderboardEntry>[] entries = new Map.Entry[limit];

            try {
                final UUID[] uuids = ((FileStorage) this.connector).indexDb.fetchLeaderboard(statSet.getId(), offset, limit);

                for (int i = 0; i < uuids.length; i++) {
                    final UUID uuid = uuids[i];
                    if (uuid == null)
                        break;

                    try {
                        final File cacheFile = getStatsFile(uuid, false);
                        final File dataFile = getPropertiesFile(uuid, false);

                        if (!cacheFile.exists() || !dataFile.exists())
                            continue;

                        // The rank set below comes from the slot, not the index: with offset 20,
                        // the first slot (i = 0) gets rank 21.
                        final PlayerStats2 stats = this.readPlayerCache(cacheFile, uuid);
                        final LeaderboardEntry info = ((FileStorage) this.connector).getDataStore().readPlayerData(dataFile, uuid);

                        // rank follows the position within the leaderboard
                        DefaultPlayerStatSet.RANK.setValue(stats, i + offset + 1);

                        // reset entry as unchanged
                        stats.setChanged(false);

                        entries[i] = new AbstractMap.SimpleEntry<>(stats, info);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                callback.accept(entries);
            }
        });
    }

    /**
     * The callback gets -1 if the index lookup throws, and otherwise whatever getRank returns.
     */
    @Override
    public void fetchLeaderboardPosition(final UUID uuid, final PlayerStatSet statSet, final Consumer<Integer> callback) {
        this.runOnConnector(() -> {
            int position = -1;

            try {
                position = ((FileStorage) this.connector).indexDb.getRank(uuid, statSet.getId());
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                callback.accept(position);
            }
        });
    }
}
