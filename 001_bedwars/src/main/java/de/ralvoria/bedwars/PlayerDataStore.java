/*
 * Stores each player's string properties, such as the username written by the migrator, as a JSON
 * file {"player-uuid": ..., "entries": {key: text}}. The file is read and written through the
 * shared file lock manager. Loads and saves are scheduled with runOnConnector and report through
 * callbacks. A single save also records the entry in the connector's index database, while batch
 * saves only write files.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

class PlayerDataStore extends FileStoreBase implements StorageHandlers.DataStoreApi {

    PlayerDataStore(final FileStorage storage) {
        super(storage);
    }

    @Override
    public void loadProperties(final UUID uuid, final DataLoadCallback<LeaderboardEntry> callback) {
        this.runOnConnector(() -> {
            final File file = getPropertiesFile(uuid, false);

            // A player with no properties file is not an error: the callback gets null data and
            // false.
            if (!file.exists()) {
                callback.onDataLoad(null, false);
                return;
            }

            LeaderboardEntry data = null;
            boolean dataError = false;

            try {
                data = this.readPlayerData(file, uuid);
            } catch (final Exception e) {
                e.printStackTrace();
                dataError = true;
            } finally {
                callback.onDataLoad(data, dataError);
            }
        });
    }

    /**
     * Every entry value is read as a string. The stored UUID is checked after the entries are
     * read. A mismatch, or a missing player-uuid field, makes this throw, which loadProperties
     * reports as a data error.
     */
    @SneakyThrows
    LeaderboardEntry readPlayerData(final File file, final UUID uuid) {
        final LeaderboardEntry entry = new LeaderboardEntry(uuid, false);
        final AtomicReference<JsonObject> json = new AtomicReference<>();

        ServiceRegistry.fileLockManager.readFile(file, reader -> json.set(ConfigUtil.GSON.fromJson(reader, JsonObject.class)));

        // An empty file parses to null and gives an entry with no values.
        if (json.get() == null)
            return entry;

        final JsonObject entriesJson = json.get().getAsJsonObject("entries");
        if (entriesJson == null)
            return entry;

        // set stat values
        for (final Map.Entry<String, JsonElement> jsonEntry : entriesJson.entrySet())
            entry.set(jsonEntry.getKey(), jsonEntry.getValue().getAsString(), AttributeChangeCause.INITIALIZATION);

        if (!uuid.equals(UUID.fromString(json.get().get("player-uuid").getAsString())))
            throw new IOException("UUID mismatch: Received an other UUID than expected");

        return entry;
    }

    /**
     * The index is updated only after the file write returns without an exception, so a failed
     * write leaves the index untouched.
     */
    @Override
    public void saveProperties(final LeaderboardEntry entry, @Nullable final Runnable onFinish) {
        this.runOnConnector(() -> {
            try {
                this.writePlayerFile(entry);
                ((FileStorage) this.connector).indexDb.saveInfo(entry);
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (onFinish != null)
                    onFinish.run();
            }
        });
    }

    @Override
    public void savePropertiesBatch(final Collection<LeaderboardEntry> entries, @Nullable final Runnable onFinish) {
        if (entries.isEmpty()) {
            if (onFinish != null)
                onFinish.run();
            return;
        }

        this.runOnConnector(() -> {
            try {
                // A failure on one entry does not stop the others. Unlike saveProperties, this
                // does not update the index.
                for (final LeaderboardEntry entry: entries) {
                    try {
                        this.writePlayerFile(entry);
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
     * Writes each stored key with its current value in the layout readPlayerData reads back,
     * including the player-uuid field that readPlayerData requires to match.
     */
    void writePlayerFile(final LeaderboardEntry entry) {
        final File file = getPropertiesFile(entry.getPlayerUUID(), true);

        ServiceRegistry.fileLockManager.writeFile(file, writer -> {
            final JsonObject json = new JsonObject();

            json.addProperty("player-uuid", entry.getPlayerUUID().toString());

            final JsonObject entriesJson = new JsonObject();

            for (final String key: entry.getStoredKeys())
                entriesJson.addProperty(key, entry.get(key).get());

            json.add("entries", entriesJson);

            ConfigUtil.GSON.toJson(json, writer);
        });
    }
}
