/*
 * Reads and writes per-player statistics in the mbedwars_player_stats table using SQL text from
 * SqlQueries. Public methods hand their work to runOnConnector or runWithPlayerLock and report
 * through callbacks that run even after an SQL error. savePlayerStats and convertLegacyStats
 * instead work on a connection the caller supplies. Stats are written as one serialized string per
 * player and read back as key/value rows.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

class StatsDatabase extends SqlDatabaseBase implements StorageHandlers.CacheStoreApi {

	StatsDatabase(SqlStorage storage){
		super(storage);
	}

	@Override
	public void loadPlayer(Either<UUID, String> target, DataLoadCallback<PlayerStats2> callback){
		// locked tells whether the work runs under the player lock and is false for name lookups.
		// It is passed negated to each new PlayerStats2, and when it is false the callback's
		// second argument is true.
		final Consumer<Boolean> invoker = (locked) -> {
			final AtomicReference<PlayerStats2> playerStats = new AtomicReference<>();
			boolean error = false;

			try (Connection connection = getConnection()){
				final Consumer<ResultSet> consumer = (result) -> {
					try{
						// Rank and player_uuid are taken from the first row only; every later row
						// adds one key/value pair.
						int rank = 0;

						while(result.next()){
							if(playerStats.get() == null){
								playerStats.set(new PlayerStats2(UUID.fromString(result.getString("player_uuid")), !locked));

								rank = result.getInt("rank");
							}

							final String key = result.getString("key");
							final double dbVal = result.getDouble("value");
							// Whole values become longs and fractional ones stay doubles: 12.0
							// becomes 12L, while 2.5 stays 2.5.
							final Number val = (dbVal % 1) == 0 ? (Number) result.getLong("value") : dbVal;

							playerStats.get().set(key, val, AttributeChangeCause.INITIALIZATION);
						}

						if(playerStats.get() != null)
							playerStats.get().set("bedwars:cache_rank", rank, AttributeChangeCause.INITIALIZATION);
					}catch(Exception e){
						// Clears the partial result before rethrowing, so half-read stats are not
						// handed on.
						playerStats.set(null);
						throw new RuntimeException(e);
					}
				};

				runWithRetry(() -> {
					if(target.hasLeft()){
						try(PreparedStatement ps = connection.prepareStatement(SqlQueries.PLAYER_STATS_GET_BY_UUID.get("mbedwars_player_stats"))){
							ps.setString(1, target.left().toString());
							ps.setString(2, Config2.ranking_sortation.getId());

							consumer.accept(ps.executeQuery());
						}
					}else{
						try(PreparedStatement ps = connection.prepareStatement(SqlQueries.PLAYER_STATS_GET_BY_NAME.get("mbedwars_player_stats"))){
							ps.setString(1, target.right());
							ps.setString(2, Config2.ranking_sortation.getId());

							consumer.accept(ps.executeQuery());
						}
					}
				});
			}catch(Exception e){
				logSqlError(e);
				error = true;
			}finally{
				// Runs on both success and failure; the flag is true after an error or when no
				// player lock was held.
				callback.onDataLoad(playerStats.get(), error || !locked);
			}
		};

		if(target.hasLeft())
			runWithPlayerLock(target.left(), invoker);
		else
			runOnConnector(() -> invoker.accept(false));
	}

	@Override
	public void savePlayer(PlayerStats2 stats, @Nullable Runnable callback){
		runOnConnector(() -> {
			try(Connection connection = getConnection()){
				runWithRetry(() -> savePlayerStats(stats, connection));
			}catch(Exception e){
				logSqlError(e);
			}finally{
				if(callback != null)
					callback.run();
			}
		});
	}

	@Override
	public void savePlayerBatch(Collection<PlayerStats2> list, @Nullable Runnable callback){
		// An empty list skips the connector and runs the callback at once on the calling thread.
		if(list.isEmpty()){
			if(callback != null)
				callback.run();

			return;
		}

		runOnConnector(() -> {
			try(Connection connection = getConnection()){
				runWithRetry(() -> {
					// With batching, every player's row is added to one statement and sent by a
					// single executeBatch; without it, each player is saved with its own
					// statement.
					if(isBatchingEnabled()){
						// use batching
						try(PreparedStatement ps = connection.prepareStatement(SqlQueries.PLAYER_STATS_UPDATE.get("mbedwars_player_stats"))){
							for(PlayerStats2 stats:list){
								ps.setString(1, stats.getPlayerUUID().toString());
								ps.setString(2, serializeStats(stats));
								ps.addBatch();
							}

							ps.executeBatch();
						}
					}else{
						// do not use batching
						for(PlayerStats2 stats:list)
							savePlayerStats(stats, connection);
					}
				});
			}catch(Exception e){
				logSqlError(e);
			}finally{
				if(callback != null)
					callback.run();
			}
		});
	}

	/**
	 * Binds the player UUID and the serialized stats to the update query and runs it on the
	 * caller's connection, letting SQL errors propagate.
	 */
	void savePlayerStats(PlayerStats2 stats, Connection connection) throws SQLException{
		try(PreparedStatement ps = connection.prepareStatement(SqlQueries.PLAYER_STATS_UPDATE.get("mbedwars_player_stats"))){
			ps.setString(1, stats.getPlayerUUID().toString());
			ps.setString(2, serializeStats(stats));

			ps.execute();
		}
	}

	/**
	 * Starts from a copy of the raw values and lays over it each registered stat set's value when
	 * that value is non-zero. It then removes PlayerStats2.INTERNAL_KEYS and joins the rest as
	 * key!value pairs separated by commas, so k1=3 and k2=7 give "k1!3,k2!7" in HashMap order.
	 */
	String serializeStats(PlayerStats2 stats){
		final Map<String, Number> properties = new HashMap<>(stats.getValues());

		for(PlayerStatSet statSet:Registries.statSets.getValues()){
			final Number value = statSet.getValue(stats);

			if(!ConfigUtil.isZero(value))
				properties.put(statSet.getId(), value);
		}

		// remove internal properties
		properties.keySet().removeAll(PlayerStats2.INTERNAL_KEYS);

		return String.join(",",
				properties.entrySet().stream()
						.map(e -> e.getKey() + "!" + e.getValue())
						.toArray(String[]::new));
	}

	@Override
	public void fetchLeaderboard(PlayerStatSet statSet, int offset, int max, Consumer<Map.Entry<PlayerStats2, LeaderboardEntry>[]> callback){
		runOnConnector(() -> {
			// A max of 0 returns an empty array without opening a connection.
			if(max == 0){
				callback.accept(new Map.Entry[0]);
				return;
			}

			final Map.Entry<PlayerStats2, LeaderboardEntry>[] result = new Map.Entry[max];

			try(Connection connection = getConnection()){
				try(PreparedStatement ps = connection.prepareStatement(SqlQueries.PLAYER_STATS_FETCH_LEADERBOARD.get("mbedwars_player_stats"))){
					ps.setString(1, statSet.getId());
					ps.setInt(2, offset);
					ps.setInt(3, max);

					final ResultSet rs = ps.executeQuery();
					int idx = -1;
					String prevSource = null;
					UUID prevUuid = null;

					while(rs.next()){
						final String key = rs.getString("key");
						final String source = rs.getString("source");
						final UUID uuid = UUID.fromString(rs.getString("player_uuid"));
						final boolean firstEntry;

						// Rows are expected grouped by source, then by player. A new source
						// restarts idx at 0, and a new player within a source advances idx by one,
						// so stats rows for players A, A, B get idx 0, 0, 1.
						if(prevSource == null || !source.equals(prevSource)){
							// different source
							prevSource = source;
							firstEntry = true;
							prevUuid = uuid;
							idx = 0;
						}else{
							if(!uuid.equals(prevUuid)){
								prevUuid = uuid;
								firstEntry = true;
								idx += 1;
							}else{
								firstEntry = false;
							}
						}

						if(idx >= max)
							continue;

						switch(source){
							case "stats":
								final BigDecimal dbVal = rs.getBigDecimal("value");

								if(firstEntry){
									result[idx] = new AbstractMap.SimpleEntry<>(
											new PlayerStats2(uuid, !isInstantSyncActive()),
											new LeaderboardEntry(uuid, !isInstantSyncActive()));

									// The rank is 1-based and includes the offset: offset 10 with
									// idx 0 gives rank 11.
									result[idx].getKey().set("bedwars:cache_rank", idx + offset + 1, AttributeChangeCause.INITIALIZATION);
								}

								final Number val = (dbVal.doubleValue() % 1) == 0 ? (Number) dbVal.longValue() : dbVal.doubleValue();

								result[idx].getKey().set(key, val, AttributeChangeCause.INITIALIZATION);
								break;
							case "properties":
								final String value = rs.getString("value");

								// Property rows that fail validation are dropped. The rest fill
								// the slot a stats row created, so a player's stats rows must come
								// before its property rows.
								if(LeaderboardEntry.validateEntry(key, value) != null)
									continue;

								result[idx].getValue().set(key, value, AttributeChangeCause.INITIALIZATION);
								break;
						}
					}
				}
			}catch(Exception e){
				logSqlError(e);
				// On an error every slot is set to null, so the callback gets an all-null array
				// instead of a partial one.
				Arrays.fill(result, null); // clear all fields
			}finally{
				callback.accept(result);
			}
		});
	}

	@Override
	public void fetchLeaderboardPosition(UUID uuid, PlayerStatSet statSet, Consumer<Integer> callback){
		runOnConnector(() -> {
			// -1 stays when the query fails, and -2 marks that the player has no row.
			int rank = -1;

			try(Connection connection = getConnection()){
				try(PreparedStatement ps = connection.prepareStatement(SqlQueries.PLAYER_STATS_FETCH_LEADERBOARD_POSITION.get("mbedwars_player_stats"))){
					ps.setString(1, statSet.getId());
					ps.setString(2, uuid.toString());

					final ResultSet rs = ps.executeQuery();

					if(rs.next())
						rank = rs.getInt("rank");
					else
						rank = -2;
				}
			}catch(Exception e){
				logSqlError(e);
			}finally{
				// -2 places the player after all others, at the player data store's row count plus
				// one; any other value, including -1, is passed on as is.
				if(rank != -2)
					callback.accept(rank);
				else
					((SqlStorage) connector).getPlayerDataStore().fetchCount(rows -> callback.accept(rows + 1));
			}
		});
	}

	@Deprecated
	void convertLegacyStats(Connection connection) throws SQLException{
		try(Statement st = connection.createStatement()){
			int processed = 0;
			int totalRows;
			int remainingRows;

			final ResultSet rsCount = st.executeQuery("SELECT COUNT(*) FROM MBedwars_stats");

			// The count is read before the same Statement runs the next query, because a new
			// executeQuery closes that Statement's previous ResultSet.
			rsCount.next();
			totalRows = rsCount.getInt(1);
			remainingRows = totalRows;

			final ResultSet rs = st.executeQuery("SELECT * FROM MBedwars_stats");
			long lastMessage = System.currentTimeMillis();
			int totalProcessedSinceLastMessage = 0;

			Logger.warn("Converting stats to the new format.\nDo NOT stop the server!");

			while(rs.next()){
				// Every 2 seconds the rate in that window sets the ETA. For example, 400 rows make
				// 200 per second, so 1000 remaining rows give ceil(1000 / 200) = 5 seconds.
				if(System.currentTimeMillis() - lastMessage >= 2000L){
					final double avgProcessedPerSec = totalProcessedSinceLastMessage / 2D;
					final int eta = (int) Math.ceil(remainingRows / avgProcessedPerSec);

					Logger.info("Converted "+processed+"/"+totalRows+" stats... ETA: "+eta+"s");
					lastMessage = System.currentTimeMillis();
					totalProcessedSinceLastMessage = 0;
				}

				final UUID uuid = UUID.fromString(rs.getString("UUID"));
				final String name = rs.getString("Playername");
				final int wins = rs.getInt("Wins");
				final int kills = rs.getInt("Kills");
				final int loses = rs.getInt("Loses");
				final int deaths = rs.getInt("Deaths");
				final int bedsDestroyed = rs.getInt("BedsDestroyed");
				final long playTime = rs.getLong("PlayTime");
				final int roundsPlayed = rs.getInt("RoundsPlayed");
				final PlayerStats2 stats = new PlayerStats2(uuid, false);

				// general stats
				DefaultPlayerStatSet.WINS.setValue(stats, wins);
				DefaultPlayerStatSet.KILLS.setValue(stats, kills);
				DefaultPlayerStatSet.LOSES.setValue(stats, loses);
				DefaultPlayerStatSet.DEATHS.setValue(stats, deaths);
				DefaultPlayerStatSet.BEDS_DESTROYED.setValue(stats, bedsDestroyed);
				DefaultPlayerStatSet.PLAY_TIME.setValue(stats, playTime);
				DefaultPlayerStatSet.ROUNDS_PLAYED.setValue(stats, roundsPlayed);

				savePlayerStats(stats, connection);

				// save name
				final LeaderboardEntry lbEntry = connector.getPropertiesStore().readProperties(uuid, connection, false);

				if(!lbEntry.get("bedwars:username").isPresent()){
					lbEntry.set("bedwars:username", name, AttributeChangeCause.INITIALIZATION);

					connector.getPropertiesStore().writeProperties(lbEntry, connection);
				}

				processed += 1;
				remainingRows -= 1;
				totalProcessedSinceLastMessage += 1;
			}

			st.execute("DROP TABLE MBedwars_stats");

			Logger.info("Converted stats of "+processed+" players to the new format");
		}
	}
}
