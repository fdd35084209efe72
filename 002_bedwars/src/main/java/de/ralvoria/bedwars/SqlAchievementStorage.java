/*
 * Loads and saves each player's earned achievements in the SQL achievements table on async tasks.
 * Loading runs after checkLock has decided the lock state. It fills a data object from rows of id
 * and earn date, then passes it to the callback even if the read failed. Saving flattens the whole
 * earn-date map into one comma-separated string, which is bound as the second parameter of the
 * update query. Bulk saves use a JDBC batch, except on MARIADB, where each player is written
 * separately over one shared connection. A one-off converter moves rows from the legacy table into
 * the new one and then drops the old table.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.achievements.Achievement;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.UUID;

class SqlAchievementStorage extends AbstractSqlStorage implements StorageHandler.AchievementStore {

	SqlAchievementStorage(SqlDataStorage storage) {
		super(storage);
	}

	@Override
	public void loadPlayer(UUID uuid, DataLoadCallback<PlayerAchievementsData> callback) {
		this.checkLock(uuid, locked -> {
			final PlayerAchievementsData achievements = new PlayerAchievementsData(uuid, !locked);

			try (Connection con = this.getConnection()) {
				// read achievements from database
				try (PreparedStatement stmt = con.prepareStatement(SqlQuery.PLAYER_ACHIEVEMENTS_GET.get(ACHIEVEMENTS_TABLE))) {
					stmt.setString(1, uuid.toString());

					try (ResultSet set = stmt.executeQuery()) {
						while (set.next()) {
							final String id = set.getString("id");

							achievements.earnById(id, true);

							// Going through the Instant and pinning the offset to UTC keeps the
							// stored moment independent of the JVM's default zone.
							final OffsetDateTime earnDate = set.getTimestamp("earn_date").toInstant().atOffset(ZoneOffset.UTC);

							achievements.setEarnDateById(id, earnDate);
						}
					}
				}

				// The dirty flag is cleared only after every row has been read. If an exception
				// occurs, the object keeps the flag it was constructed with.
				achievements.setDirty(false);


			} catch (Exception e) {
				this.handleError(e);

			} finally {
				// Runs in finally, so the callback always fires: with the full data, or with
				// whatever rows were read before a failure.
				callback.onDataLoad(achievements, locked);
			}
		});
	}

	@Override
	public void savePlayer(PlayerAchievementsData achievements, @Nullable Runnable callback) {
		this.runAsync(() -> {
			try (Connection con = this.getConnection()) {
				this.writeAchievements(achievements, con);

			} catch (Exception e) {
				this.handleError(e);

			} finally {
				if (callback != null)
					callback.run();
			}
		});
	}

	@Override
	public void saveAllPlayers(Collection<PlayerAchievementsData> allAchievements, @Nullable Runnable callback) {
		// An empty collection schedules no task, and the callback runs synchronously on the
		// calling thread.
		if (allAchievements.isEmpty()) {
			if (callback != null)
				callback.run();

			return;
		}

		this.runAsync(() -> {
			// On MARIADB each player gets its own execute through writeAchievements. All other
			// types collect every player into one batch.
			final boolean doBatches = this.getStorageType() != StatsUuidIndex.MARIADB;

			try (Connection con = this.getConnection()) {
				if (doBatches) {
					try (PreparedStatement stmt = con.prepareStatement(SqlQuery.PLAYER_ACHIEVEMENTS_UPDATE.get(ACHIEVEMENTS_TABLE))) {
						for (PlayerAchievementsData achievements: allAchievements) {
							stmt.setString(1, achievements.getPlayerUUID().toString());
							stmt.setString(2, this.serializeAchievements(achievements));
							stmt.addBatch();
						}

						// Sends every queued player row in one executeBatch call.
						stmt.executeBatch();
					}
				} else {
					for (PlayerAchievementsData achievements: allAchievements)
						this.writeAchievements(achievements, con);
				}

			} catch (Exception e) {
				this.handleError(e);

			} finally {
				if (callback != null)
					callback.run();
			}
		});
	}

	/**
	 * The caller owns the connection and closes it. A new statement is prepared and closed for
	 * each call.
	 */
	void writeAchievements(PlayerAchievementsData achievements, Connection con) throws Exception {
		try (PreparedStatement stmt = con.prepareStatement(SqlQuery.PLAYER_ACHIEVEMENTS_UPDATE.get(ACHIEVEMENTS_TABLE))) {
			stmt.setString(1, achievements.getPlayerUUID().toString());
			stmt.setString(2, this.serializeAchievements(achievements));
			stmt.execute();
		}
	}

	/**
	 * Each entry becomes id!timestamp, with the earn date truncated to whole seconds and formatted
	 * as ISO date-time at UTC. Entries are joined with commas, and an empty map yields an empty
	 * string.
	 */
	String serializeAchievements(PlayerAchievementsData achievements) {
		return String.join(",", achievements.getEarnDateMap().entrySet().stream()
				.map(entry -> entry.getKey() + "!" + DateTimeFormatter.ISO_DATE_TIME.format(entry.getValue().truncatedTo(ChronoUnit.SECONDS).atZoneSameInstant(ZoneOffset.UTC)))
				.toArray(String[]::new));
	}

	/**
	 * Counts the legacy rows, then reads them all. Each identifier that Achievement.fromId
	 * recognises is inserted under its modern id, and unknown identifiers are skipped. If the
	 * legacy table is missing, the first query throws an SQLException, which reaches the caller.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	void convertLegacyAchievements(Connection con) throws SQLException {
		try (Statement stmt = con.createStatement()) {
			int stage = 0;
			int verifiedRows = 0;
			int stageCompletedRows = 0;

			ResultSet set;

			// count entries in table
			set = stmt.executeQuery("SELECT COUNT(*) FROM MBedwars_achievements");
			set.next();

			final int maxRows = set.getInt(1);
			long start = System.currentTimeMillis();

			set = stmt.executeQuery("SELECT * FROM MBedwars_achievements");

			Logger.warn("Converting achievements to the new format." +
					"\nDo NOT stop the server!");

			// update achievement data
			while (set.next()) {
				// send progress message
				if (System.currentTimeMillis()-start >= 2000L) {
					start = System.currentTimeMillis();

					final int secondsLeft = (int) Math.ceil((maxRows - verifiedRows) / (stageCompletedRows / 2.0));
					Logger.info("Converted " + verifiedRows + "/" + maxRows
							+ " achievements... ETA: " + secondsLeft + "s");

					stageCompletedRows = 0;
				}

				// get row information
				final UUID uuid = UUID.fromString(set.getString("UUID"));
				final Achievement achievement = Achievement.fromId(set.getString("Identifier"));

				// insert into table only if it doesnt exist
				if (achievement != null) {
					// INSERT ... SELECT ... WHERE NOT EXISTS skips a (player_uuid, id) pair that
					// is already present, so a rerun after an interrupted conversion adds no
					// duplicates. The same uuid and id are bound twice: once as the values and
					// once in the existence check.
					try (PreparedStatement updateStmt = con.prepareStatement("INSERT INTO `" + ACHIEVEMENTS_TABLE + "`" +
							"(player_uuid, id)" +
							"SELECT * FROM (SELECT ?, ?) AS tmp " +
							"WHERE NOT EXISTS (" +
							"SELECT `player_uuid` FROM `" + ACHIEVEMENTS_TABLE + "` WHERE `player_uuid` = ? AND `id` = ?" +
							") LIMIT 1")) {
						int i = 1;

						updateStmt.setString(i++, uuid.toString());
						updateStmt.setString(i++, achievement.getModern().getId());
						updateStmt.setString(i++, uuid.toString());
						updateStmt.setString(i++, achievement.getModern().getId());
						updateStmt.execute();

						verifiedRows++;
						stageCompletedRows++;
					}
				}
			}

			// delete the legacy table
			stmt.execute("DROP TABLE MBedwars_achievements");

			// The table is dropped only after the loop finishes. An exception earlier leaves the
			// legacy table in place, so the conversion runs again on the next call.
			Logger.info("Converted achievements of " + verifiedRows + " players to the new format");
		}
	}
}
