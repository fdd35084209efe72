/*
 * Stores each player's earned achievements as one JSON file per player, with loading and saving
 * done on tasks started through runAsync. loadPlayer reads the file through
 * FileIO.readFileWithBackup and hands over to loadLegacy when the file is missing or not valid
 * JSON. loadLegacy converts a Java-serialized record, saves it through writeJson and deletes the
 * old file. savePlayer and saveAllPlayers also go through writeJson, and every load path reports
 * to its callback once.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.achievements.UserAchievements;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonSyntaxException;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class JsonFileStorage extends StorageHandler<LocalDataStorage> implements StorageHandler.AchievementStore {

	JsonFileStorage(final LocalDataStorage connector) {
		super(connector);
	}

	// ================================== Achievement StorageHandler ==================================

	@Override
	public void loadPlayer(final UUID uuid, final DataLoadCallback<PlayerAchievementsData> callback) {
		this.runAsync(() -> {
			final File file = FileStoreBase.getAchievementsFile(uuid, false);

			if (!file.exists()) {
				this.loadLegacy(uuid, callback);
				return;
			}

			// The lambda can only write to an effectively final holder, so the parsed object is
			// passed out through this reference.
			final AtomicReference<JsonObject> json = new AtomicReference<>();

			try {
				FileIO.readFileWithBackup(file, reader -> {
					json.set(BedwarsGlobals.gson.fromJson(reader, JsonObject.class));
				});
			} catch (final JsonSyntaxException e) {
				this.loadLegacy(uuid, callback);
				return;
			} catch (final Exception e) {
				e.printStackTrace();
				callback.onDataLoad(null, true);
				return;
			}

			// Reached when reading succeeded but parsing produced no object; this is reported the
			// same way as a missing file.
			if (json.get() == null) {
				callback.onDataLoad(null, true);
				return;
			}

			PlayerAchievementsData achievements = null;

			try {
				achievements = new PlayerAchievementsData(UUID.fromString(json.get().get("player-uuid").getAsString()), false);

				final JsonObject earnedSection = json.get().getAsJsonObject("earned");

				// Each key of earned is an achievement id whose section holds a date string; a
				// missing date or a section that is not an object throws and drops the whole
				// record.
				for (final String id: earnedSection.keySet()) {
					final JsonObject section = earnedSection.getAsJsonObject(id);

					achievements.earnById(id, true);
					achievements.setEarnDateById(id, parseDate(section.get("date").getAsString()));
				}

				// The earned entries were replayed through the normal setters, so the dirty flag
				// is cleared to mark the record as matching the file.
				achievements.setDirty(false);

				// Checked after parsing: if the folder of player A holds a file whose player-uuid
				// is B, this throws into the catch and the callback gets null.
				if (!achievements.getPlayerUUID().equals(uuid))
					throw new IOException("UUID mismatch: Received an other UUID than expected");
			} catch (final Exception e) {
				e.printStackTrace();
				achievements = null;
			} finally {
				// An unreadable file gives no data and not a new record: the caller's empty record is
				// then read-only and does not overwrite the file.
				callback.onDataLoad(achievements, achievements != null);
			}
		});
	}

	/**
	 * Runs on the thread that loadPlayer started. It reads the Java-serialized UserAchievements,
	 * saves the converted data as JSON, then deletes the old file. The callback fires once, from
	 * the finally block.
	 */
	private void loadLegacy(final UUID uuid, final DataLoadCallback<PlayerAchievementsData> callback) {
		@Deprecated
		final File oldFile = FileStoreBase.getLegacyFile(uuid);

		if (!oldFile.exists()) {
			callback.onDataLoad(null, true);
			return;
		}

		FileInputStream fis = null;
		PlayerAchievementsData achievements = null;

		try {
			fis = new FileInputStream(oldFile);

			final ObjectInputStream ois = new ObjectInputStream(fis);

			final UserAchievements legacyAchievements = (UserAchievements) ois.readObject();
			// The stored uuid is overwritten with the requested one, so the converted record
			// always belongs to the player being loaded.
			legacyAchievements.uuid = uuid;

			ois.close(); // close resources

			// Convert
			achievements = new PlayerAchievementsData(legacyAchievements.uuid, false);
			legacyAchievements.convert(achievements);
			// The JSON is written before the old file is deleted; if writing throws, the old file
			// stays for the next load, yet the callback still receives the converted record.
			this.writeJson(achievements);

			oldFile.delete();

			Logger.info("Converted achievements by " + uuid + " to the new format");
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			FileIO.closeQuietly(fis);
			callback.onDataLoad(achievements, true);
		}
	}

	@Override
	public void savePlayer(final PlayerAchievementsData achievements, @Nullable final Runnable callback) {
		// Failures are only printed and the callback runs in every case, so it does not signal
		// success.
		this.runAsync(() -> {
			try {
				this.writeJson(achievements);
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				if (callback != null)
					callback.run();
			}
		});
	}

	@Override
	public void saveAllPlayers(final Collection<PlayerAchievementsData> entries, @Nullable final Runnable callback) {
		// With nothing to save, the callback runs at once on the caller's thread and no async task
		// is started.
		if (entries.isEmpty()) {
			if (callback != null)
				callback.run();
			return;
		}

		this.runAsync(() -> {
			try {
				for (final PlayerAchievementsData achievements: entries) {
					// Each entry is written in its own try, so one failing player does not stop
					// the others.
					try {
						this.writeJson(achievements);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				if (callback != null)
					callback.run();
			}
		});
	}

	/**
	 * Builds player-uuid plus an earned object mapping each id to its date in ISO offset form, the
	 * shape loadPlayer reads back; the player folder is created if needed.
	 */
	void writeJson(final PlayerAchievementsData achievements) throws Exception {
		final File file = FileStoreBase.getAchievementsFile(achievements.getPlayerUUID(), true);

		FileIO.writeFileAtomically(file, writer -> {
			final JsonObject json = new JsonObject();

			json.addProperty("player-uuid", achievements.getPlayerUUID().toString());

			final JsonObject earnedSection = new JsonObject();

			for (final String id: achievements.getEarnedIds()) {
				final JsonObject section = new JsonObject();

				section.addProperty("date", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(achievements.getEarnDateById(id)));
				earnedSection.add(id, section);
			}

			json.add("earned", earnedSection);

			BedwarsGlobals.gson.toJson(json, writer);
		});
	}


}
