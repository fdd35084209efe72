/*
 * Stores each player's achievements as JSON files, and work runs through runOnConnector.
 * loadProfile reads a player's JSON file. If the file is missing or is not valid JSON, it falls
 * back to loadLegacyAchievements, which deserializes the old object file, saves it again through
 * writeJson and then deletes it. saveProfile and saveProfileBatch queue writeJson calls and run
 * their callback afterwards whether or not the writes succeed. Each path through a load ends in
 * one onDataLoad call, where a null profile with the error flag false means the player has no
 * stored achievements.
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

class FallbackStore extends FileStoreBase implements StorageHandlers.AchievementsHandler {

	FallbackStore(final FileStorage storage) {
		super(storage);
	}

	@Override
	public void loadProfile(final UUID uuid, final DataLoadCallback<PlayerAchievements> callback) {
		runOnConnector(() -> {
			final File file = getAchievementsFile(uuid, false);

			// A missing JSON file is not an error, because the legacy path decides whether any
			// data exists at all.
			if(!file.exists()){
				loadLegacyAchievements(uuid, callback);
				return;
			}

			// parse file to json
			final AtomicReference<JsonObject> json = new AtomicReference<>();

			// The lambda cannot assign a local, so the parsed tree is stored in the
			// AtomicReference. JsonSyntaxException is caught first, so a file in an unknown format
			// is retried as a legacy file, while any other failure reports an error with no
			// profile.
			try{
				ServiceRegistry.fileLockManager.readFile(
						file,
						reader -> json.set(ConfigUtil.GSON.fromJson(reader, JsonObject.class)));
			}catch(final JsonSyntaxException e){
				// unknown format, maybe legacy?
				loadLegacyAchievements(uuid, callback);
				return;
			}catch(final Exception e){
				e.printStackTrace();
				callback.onDataLoad(null, true);
				return;
			}

			// json stays null when nothing was parsed (Gson returns null for an empty document),
			// and that case is reported as an error rather than as no data.
			if(json.get() == null){
				callback.onDataLoad(null, true);
				return;
			}

			// parse file contents
			PlayerAchievements achievements = null;
			boolean error = false;

			try{
				// parse uuid
				achievements = new PlayerAchievements(UUID.fromString(json.get().get("player-uuid").getAsString()), false);

				// parse earned achievements
				final JsonObject earned = json.get().getAsJsonObject("earned");

				// Each key of "earned" is an achievement id mapped to an object whose "date"
				// string is turned into the earn date through parseDate after the id is granted.
				for(final String id: earned.keySet()){
					final JsonObject achievementObject = earned.getAsJsonObject(id);

					achievements.grantAchievement(id, true, true);
					achievements.setEarnDateById(id, parseDate(achievementObject.get("date").getAsString()));
				}

				// Cleared after the grants above, so a freshly loaded profile starts with its
				// dirty flag unset.
				achievements.setDirty(false);

				// The UUID stored in the file must match the requested one. A mismatch goes
				// through the catch below, so the callback still receives the parsed profile, but
				// with the error flag set.
				if(!achievements.getPlayerUUID().equals(uuid)){
					throw new IOException("UUID mismatch: Received an other UUID than expected");
				}
			}catch(final Exception e){
				e.printStackTrace();
				error = true;
			}finally{
				callback.onDataLoad(achievements, error);
			}
		});
	}

	/**
	 * Runs inside the same connector task as loadProfile. With no legacy file either, the player
	 * has no stored achievements, and this is reported as null without an error.
	 */
	private void loadLegacyAchievements(final UUID uuid, final DataLoadCallback<PlayerAchievements> callback){
		final File file = getLegacyFile(uuid);

		if(!file.exists()){
			callback.onDataLoad(null, false);
			return;
		}

		// load data from file
		FileInputStream inputStream = null;
		PlayerAchievements data = null;
		boolean error = false;

		try{
			inputStream = new FileInputStream(file);

			final ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
			final UserAchievements legacyData = (UserAchievements) objectInputStream.readObject();

			// The UUID inside the serialized object is replaced by the requested one before
			// conversion, so the converted profile and its new file belong to that player.
			legacyData.uuid = uuid;

			objectInputStream.close();

			// convert data
			data = new PlayerAchievements(legacyData.uuid, false);
			legacyData.applyTo(data);

			// save in new format
			writeJson(data);

			// The legacy file is deleted only after the converted data was saved in the new
			// format.
			file.delete(); // delete old file

			Logger.info("Converted achievements by " + uuid + " to the new format");
		}catch(final Exception e){
			e.printStackTrace();
			error = true;
		}finally{
			// Closes the raw stream even when building the ObjectInputStream or readObject fails
			// before the explicit close above.
			IOUtil.closeQuietly(inputStream);
			callback.onDataLoad(data, error);
		}
	}

	@Override
	public void saveProfile(final PlayerAchievements achievements, @Nullable Runnable callback) {
		// Write failures are only printed. The callback runs in finally, so anyone waiting on it
		// is released either way, from the connector task.
		runOnConnector(() -> {
			try{
				writeJson(achievements);
			}catch(final Exception e){
				e.printStackTrace();
			}finally{
				if(callback != null)
					callback.run();
			}
		});
	}

	@Override
	public void saveProfileBatch(final Collection<PlayerAchievements> list, @Nullable Runnable callback) {
		// An empty batch runs the callback at once on the caller's thread without queuing a task.
		if(list.isEmpty()){
			if(callback != null)
				callback.run();

			return;
		}

		runOnConnector(() -> {
			try{
				for(final PlayerAchievements achievements: list){
					// Each profile is written in its own try, so one failing write does not stop
					// the rest of the batch.
					try{
						writeJson(achievements);
					}catch(final Exception e){
						e.printStackTrace();
					}
				}
			}finally{
				if(callback != null)
					callback.run();
			}
		});
	}

	/**
	 * The write resolves the file with checkOldFiles true, while loadProfile reads with false.
	 * Earn dates are written as ISO_OFFSET_DATE_TIME strings, which parseDate reads back during
	 * loading. The whole document is produced inside the writer callback given to the file lock
	 * manager.
	 */
	void writeJson(final PlayerAchievements achievements) {
		ServiceRegistry.fileLockManager.writeFile(
				getAchievementsFile(achievements.getPlayerUUID(), true),
				writer -> {
					final JsonObject root = new JsonObject();

					root.addProperty("player-uuid", achievements.getPlayerUUID().toString());

					// create earned achievements
					final JsonObject earned = new JsonObject();

					for(final String id: achievements.getEarnedIds()){
						final JsonObject dateObject = new JsonObject();

						dateObject.addProperty("date", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(achievements.getEarnDateById(id)));

						earned.add(id, dateObject);
					}

					root.add("earned", earned);

					// write
					ConfigUtil.GSON.toJson(root, writer);
				});
	}
}
