/*
 * Stores each player's properties as a JSON file with a "player-uuid" field and an "entries"
 * object of string values. Loads and saves run through runAsync, and the callbacks fire on that
 * task. A single save also upserts the username into the SQLite index so that names can be
 * resolved to UUIDs. readPropertiesFile is package-private because leaderboard fetches and index
 * rebuilds read files directly through it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class PlayerPropertiesFileStorage extends StorageHandler<LocalDataStorage> implements StorageHandler.PropertiesStore {

	PlayerPropertiesFileStorage(LocalDataStorage storage) {
		super(storage);
	}

	@Override
	public void loadProperties(UUID playerUuid, DataLoadCallback<PlayerProperties> dataLoadCallback) {
		runAsync(() -> {
			final File targetFile = FileStoreBase.getPropertiesFile(playerUuid, false);

			// A player with no file gets a null result, the same as a failed read.
			if (!targetFile.exists()) {
				dataLoadCallback.onDataLoad(null, true);
				return;
			}

			PlayerProperties properties = null;

			// The finally block runs even after the return in catch, so the callback always fires,
			// with null if reading threw.
			try {
				properties = this.readPropertiesFile(targetFile, playerUuid);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				dataLoadCallback.onDataLoad(properties, true);
			}
		});
	}

	PlayerProperties readPropertiesFile(final File targetFile, final UUID playerUUID) throws Exception {
		final var data = new PlayerProperties(playerUUID, false);
		final var json = new AtomicReference<JsonObject>();

		FileIO.readFileWithBackup(targetFile, r -> json.set(BedwarsGlobals.gson.fromJson(r, JsonObject.class)));

		// An empty or unparsable file yields an empty properties object rather than an error.
		if (json.get() == null)
			return data;

		final JsonObject entries = json.get().getAsJsonObject("entries");

		if (entries == null)
			return data;

		// Every value is read with getAsString, so a nested object or array in entries makes the
		// read throw.
		for (Map.Entry<String, JsonElement> entry : entries.entrySet())
			data.set(entry.getKey(), entry.getValue().getAsString(), AttributeChangeCause.INITIALIZATION);

		// The stored UUID is checked only after the entries are applied, so a mismatching file
		// throws instead of returning filled data.
		if (!playerUUID.equals(UUID.fromString(json.get().get("player-uuid").getAsString())))
			throw new IOException("UUID mismatch: Received an other UUID than expected");

		return data;
	}

	@Override
	public void saveProperties(PlayerProperties data, @Nullable Runnable onDone) {
		runAsync(() -> {
			try {
				// The file is written before the index row, so an index failure still leaves the
				// file saved; either error is only printed.
				this.writePropertiesFile(data);
				((LocalDataStorage) this.connector).statsIndex.upsertPlayerInfo(data);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (onDone != null)
					onDone.run();
			}
		});
	}

	@Override
	public void saveAllProperties(Collection<PlayerProperties> props, @Nullable Runnable onDone) {
		// stop if empty
		if (props.isEmpty()) {
			if (onDone != null)
				onDone.run();

			return;
		}

		runAsync(() -> {
			try {
				// The batch path writes files only and does not upsert index rows, unlike
				// saveProperties.
				for (PlayerProperties data : props) {
					// ignore if 1 failed
					try {
						this.writePropertiesFile(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				if (onDone != null)
					onDone.run();
			}
		});
	}

	void writePropertiesFile(final PlayerProperties data) throws Exception {
		final var targetFile = FileStoreBase.getPropertiesFile(data.getPlayerUUID(), true);

		FileIO.writeFileAtomically(targetFile, writer -> {
			final JsonObject json = new JsonObject();

			json.addProperty("player-uuid", data.getPlayerUUID().toString());

			{
				final JsonObject entries = new JsonObject();

				// Only keys the object reports as stored are written, each taking its current
				// value.
				for (String key : data.getStoredKeys())
					entries.addProperty(key, data.get(key).get());

				json.add("entries", entries);
			}

			BedwarsGlobals.gson.toJson(json, writer);
		});
	}
}
