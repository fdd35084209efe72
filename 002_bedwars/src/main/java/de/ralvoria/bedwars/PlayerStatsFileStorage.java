/*
 * Stores each player's stats as a JSON file whose "entries" map each stat key to an object holding
 * a numeric "value". Loading resolves a username to a UUID through the index, and failing that
 * through the server's offline-player record, then reads the file and attaches the player's rank.
 * Saving writes the file and then rebuilds that player's index rows. Leaderboards take ordered
 * UUIDs from the index and read both the stats and the properties file for each. A legacy XML
 * reader turns the old format into a stats and properties pair. All public operations run through
 * runAsync and report back through callbacks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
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
import javax.xml.stream.XMLStreamReader;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

class PlayerStatsFileStorage extends StorageHandler<LocalDataStorage> implements StorageHandler.StatsStore {

	PlayerStatsFileStorage(LocalDataStorage storage) {
		super(storage);
	}

	@Override
	public void loadStats(Either<UUID, String> keys, DataLoadCallback<PlayerStatsData> dataLoadCallback) {
		runAsync(() -> {
			PlayerStatsData data = null;

			try {
				// resolve uuid if required
				boolean nonExistent = false;
				// The Either holds a UUID on the left or a username on the right.
				UUID playerUuid = keys.hasLeft() ? keys.left() : null;

				if (playerUuid == null) {
					// The index is tried first. A name the server has never seen marks the player
					// as nonexistent, so data stays null and the callback receives null.
					playerUuid = connector.statsIndex.findUuidByUsername(keys.right());

					if (playerUuid == null) {
						final OfflinePlayer player = Bukkit.getOfflinePlayer(keys.right());

						if (!player.hasPlayedBefore()) {
							nonExistent = true;
						} else
							playerUuid = player.getUniqueId();
					}
				}

				// For a known player, a missing file gives empty stats. The rank for the
				// configured sort stat is stored under "bedwars:cache_rank", and the dirty flag is
				// then cleared so that loading does not count as a change.
				if (!nonExistent) {
					final File targetFile = FileStoreBase.getStatsFile(playerUuid, false);

					if (!targetFile.exists()) {
						// no stats stored yet
						data = new PlayerStatsData(playerUuid, false, false);
					} else {
						// read data
						data = this.readStatsFile(targetFile, playerUuid);
					}

					// set rank
					data.set(
							"bedwars:cache_rank",
							connector.statsIndex.fetchRank(playerUuid, Config2.ranking_sortation.getId()),
							AttributeChangeCause.INITIALIZATION);

					// uncache
					data.setDirty(false);
				}
			} catch (Exception e) {
				// The callback still fires from finally, with whatever data had been assigned
				// before the failure, or null.
				e.printStackTrace();
			} finally {
				dataLoadCallback.onDataLoad(data, true);
			}
		});
	}

	PlayerStatsData readStatsFile(final File targetFile, final UUID playerUUID) throws Exception {
		final var data = new PlayerStatsData(playerUUID, false, false);
		final var json = new AtomicReference<JsonObject>();

		FileIO.readFileWithBackup(targetFile, r -> json.set(BedwarsGlobals.gson.fromJson(r, JsonObject.class)));

		// Missing or empty content gives empty stats instead of an error.
		if (json.get() == null)
			return data;

		final JsonObject entries = json.get().getAsJsonObject("entries");

		if (entries == null)
			return data;

		for (String key : entries.keySet())
			data.set(key, entries.getAsJsonObject(key).get("value").getAsNumber(), AttributeChangeCause.INITIALIZATION);

		if (!data.getPlayerUUID().equals(playerUUID))
			throw new IOException("UUID mismatch: Received an other UUID than expected");

		return data;
	}

	@Deprecated
	Map.Entry<PlayerStatsData, PlayerProperties> readLegacyXmlStats(final File targetFile, final UUID playerUUID) throws Exception {
		final PlayerStatsData stats = new PlayerStatsData(playerUUID, false, false);
		final PlayerProperties properties = new PlayerProperties(playerUUID, false);

		try (FileReader reader = new FileReader(targetFile)) {
			final XMLInputFactory factory = XMLInputFactory.newInstance();

			// External entities are turned off so that the parser does not resolve references to
			// outside files.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			final XMLStreamReader xmlReader = factory.createXMLStreamReader(reader);

			while (xmlReader.hasNext()) {
				switch (xmlReader.next()) {
				case XMLStreamReader.START_ELEMENT:
					if (xmlReader.getLocalName().equals("stats")) {
						for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
							final String name = xmlReader.getAttributeLocalName(i);
							final String value = xmlReader.getAttributeValue(i);

							if (name.equals("wins"))
								stats.set("bedwars:wins", Integer.valueOf(value), AttributeChangeCause.INITIALIZATION);
							else if (name.equals("loses"))
								stats.set("bedwars:loses", Integer.valueOf(value), AttributeChangeCause.INITIALIZATION);
							else if (name.equals("kills"))
								stats.set("bedwars:kills", Integer.valueOf(value), AttributeChangeCause.INITIALIZATION);
							else if (name.equals("deaths"))
								stats.set("bedwars:deaths", Integer.valueOf(value), AttributeChangeCause.INITIALIZATION);
							else if (name.equals("bedsDestroyed"))
								stats.set("bedwars:beds_destroyed", Integer.valueOf(value), AttributeChangeCause.INITIALIZATION);
							else if (name.equals("roundsPlayed"))
								stats.set("bedwars:rounds_played", Integer.valueOf(value), AttributeChangeCause.INITIALIZATION);
							else if (name.equals("playTime"))
								stats.set("bedwars:play_time", Long.valueOf(value), AttributeChangeCause.INITIALIZATION);
						}
					} else if (xmlReader.getLocalName().equals("user_name"))
						properties.set("bedwars:username", xmlReader.getElementText(), AttributeChangeCause.INITIALIZATION);

					break;
				}
			}
		}

		return new AbstractMap.SimpleEntry<>(stats, properties);
	}

	@Override
	public void saveStats(PlayerStatsData data, @Nullable Runnable onDone) {
		runAsync(() -> {
			try {
				// writeStatsFile also refreshes the index, so a single save keeps both in step.
				this.writeStatsFile(data);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (onDone != null)
					onDone.run();
			}
		});
	}

	@Override
	public void saveAllStats(Collection<PlayerStatsData> stats, @Nullable Runnable onDone) {
		// stop if empty
		if (stats.isEmpty()) {
			if (onDone != null)
				onDone.run();

			return;
		}

		runAsync(() -> {
			try {
				for (PlayerStatsData data : stats) {
					// ignore if 1 failed
					try {
						this.writeStatsFile(data);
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

	void writeStatsFile(final PlayerStatsData data) throws Exception {
		final var targetFile = FileStoreBase.getStatsFile(data.getPlayerUUID(), true);

		FileIO.writeFileAtomically(targetFile, writer -> {
			final JsonObject json = new JsonObject();

			json.addProperty("player-uuid", data.getPlayerUUID().toString());

			{
				final JsonObject entries = new JsonObject();

				for (var el : data.entrySet()) {
					// ignore any ranking related stats
					if (PlayerStatsData.RANK_STAT_KEYS.contains(el.getKey()))
						continue;

					final String key = el.getKey();
					final Number value = el.getValue();

					final JsonObject entry = new JsonObject();
					entry.addProperty("value", value);
					entries.add(key, entry);
				}

				json.add("entries", entries);
			}

			BedwarsGlobals.gson.toJson(json, writer);
		});

		// Runs only if the file write succeeded, and it replaces all of this player's index rows.
		this.connector.statsIndex.insertStats(data);
	}

	@Override
	public void fetchLeaderboard(PlayerStatSet byStat, int from, int length, Consumer<Map.Entry<PlayerStatsData, PlayerProperties>[]> callback) {
		runAsync(() -> {
			// Zero length returns an empty array without touching the index.
			if (length == 0) {
				callback.accept(new Map.Entry[0]);
				return;
			}

			// The array always has the requested length. Slots stay null for positions past the
			// end of the index, for players missing either file, and for players whose read fails.
			final Map.Entry<PlayerStatsData, PlayerProperties>[] entries = new Map.Entry[length];

			try {
				final var playerUuids = this.connector.statsIndex.fetchLeaderboardUuids(byStat.getId(), from, length);

				for (int i = 0; i < playerUuids.length; i++) {
					final UUID playerUuid = playerUuids[i];

					// The index fills UUIDs in order, so the first null means there are no more
					// players.
					if (playerUuid == null)
						break;

					try {
						final File statsFile = FileStoreBase.getStatsFile(playerUuid, false);
						final File propertiesFile = FileStoreBase.getPropertiesFile(playerUuid, false);

						if (statsFile.exists() && propertiesFile.exists()) {
							final PlayerStatsData stats = readStatsFile(statsFile, playerUuid);
							final PlayerProperties properties = this.connector.getPlayerProperties().readPropertiesFile(propertiesFile, playerUuid);

							// make sure the rank is updated
							DefaultPlayerStatSet.RANK.setValue(stats, i + from + 1);
							stats.setDirty(false);

							entries[i] = new AbstractMap.SimpleEntry<>(stats, properties);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				callback.accept(entries);
			}
		});
	}

	@Override
	public void fetchLeaderboardPosition(UUID playerUuid, PlayerStatSet byStat, Consumer<Integer> callback) {
		runAsync(() -> {
			// The callback receives -1 if the lookup throws; the index itself also returns -1
			// while closed.
			int rank = -1;

			try {
				rank = this.connector.statsIndex.fetchRank(playerUuid, byStat.getId());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				callback.accept(rank);
			}
		});
	}
}
