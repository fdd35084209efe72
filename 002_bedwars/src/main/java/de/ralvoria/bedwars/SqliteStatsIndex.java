/*
 * Keeps a SQLite index of player stats and usernames beside the JSON files, so that leaderboards,
 * ranks and name lookups need no scan of every file. It uses three tables: one stats row per
 * player and stat set, one username row per player, and the ids of the stat sets that have been
 * indexed. The index does nothing until open succeeds; while the connection is null, each method
 * returns early or gives a neutral value. Index access is synchronized on one lock. Leaderboard
 * and rank queries first rebuild the whole index from the files when no sets are recorded or the
 * requested set is missing.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

class SqliteStatsIndex {

	/**
	 * These names replace placeholders in the SQL templates and are joined into the inline
	 * statements.
	 */
	private static final String
			STATS_TABLE = "player_stats_entries",
			PLAYER_INFO_TABLE = "player_info",
			INDEXED_SETS_TABLE = "indexed_sets";

	private final LocalDataStorage storage;
	private final File databaseFile;
	private final Object lock = new Object();
	/**
	 * Cached from the indexed sets table. An empty set means that no rebuild has been recorded,
	 * which makes the next rank or leaderboard query rebuild.
	 */
	private final Set<String> indexedSets = new HashSet<>();
	/**
	 * Null means closed, and isOpen depends on this.
	 */
	private Connection connection;

	SqliteStatsIndex(LocalDataStorage storage, File databaseFile) {
		this.storage = storage;
		this.databaseFile = databaseFile;
	}

	void open() throws IOException {
		this.openConnection(true);
	}

	/**
	 * firstAttempt allows exactly one delete-and-recreate recovery, so a database that is still
	 * broken on the second try fails with an IOException instead of recursing.
	 */
	void openConnection(boolean firstAttempt) throws IOException {
		if (this.isOpen())
			return;

		try {
			// Loading the driver class by name makes a missing SQLite driver fail here, wrapped in
			// an IOException.
			Class.forName("org.sqlite.JDBC"); // load driver

			this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.databaseFile.getAbsolutePath());

			try (Statement statement = this.connection.createStatement()) {
				// The table placeholders are replaced in the creation template before it runs, so
				// the tables exist before anything reads them.
				final String queryString = SqlQuery.SQLITE_INDEXING_CREATE.get()
						.replace("{table_player_stats}", STATS_TABLE)
						.replace("{table_sets}", INDEXED_SETS_TABLE)
						.replace("{table_player_info}", PLAYER_INFO_TABLE);

				statement.executeUpdate(queryString);

				// get indexed stat sets
				final ResultSet result = statement.executeQuery("SELECT * FROM " + INDEXED_SETS_TABLE);

				// The first column of each row is a set id; these fill the in-memory cache.
				while (result.next())
					this.indexedSets.add(result.getString(1));
			}
		} catch (Exception e) {
			// try recovery if database was malformed
			if (firstAttempt && e.getMessage() != null && e.getMessage().contains("malformed")) {
				close();

				if (this.databaseFile.exists() && !this.databaseFile.delete())
					throw new IOException(this.databaseFile.getName() + " is corrupted. We tried to regenerate it, however failed to delete the old one." +
							"Possibly invalid permissions? Is another program accessing it?");

				this.openConnection(false);
				return;
			}

			throw new IOException(e);
		}
	}

	void close() {
		// The open check happens outside the lock, which only guards closing the connection and
		// clearing the field.
		if (!this.isOpen())
			return;

		synchronized (this.lock) {
			try {
				this.connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			this.connection = null;
		}
	}

	boolean isOpen() {
		return this.connection != null;
	}

	private void rebuildIndex(String logPrefix) throws IOException {
		if (!this.isOpen())
			return;

		// first makes the prefix log only once a real player is found, and it also decides whether
		// the summary is logged at all.
		boolean first = true;
		int counter = 0;
		final CloseableIterator<UUID> uuidsIt = this.storage.getManagement().iterateUuids();

		synchronized (this.lock) {
			try {
				// clear data
				try (Statement statement = this.connection.createStatement()) {
					// Only the set ids are cleared. Stats rows are replaced player by player,
					// because insertStats deletes a player's rows before inserting.
					statement.executeUpdate("DELETE FROM " + INDEXED_SETS_TABLE);
				}

				// scan all files
				while (uuidsIt.hasNext()) {
					final var playerUuid = uuidsIt.next();

					final File statsFile = FileStoreBase.getStatsFile(playerUuid, false);
					final File propertiesFile = FileStoreBase.getPropertiesFile(playerUuid, false);

					// UUIDs that have neither file are skipped and not counted.
					if (!statsFile.exists() && !propertiesFile.exists())
						continue;

					if (first) {
						first = false;
						this.storage.getLogger().info(logPrefix);
					}

					counter++;

					// insert
					try {
						if (statsFile.exists())
							this.insertStats(this.storage.getPlayerStats().readStatsFile(statsFile, playerUuid));

						if (propertiesFile.exists())
							this.upsertPlayerInfo(this.storage.getPlayerProperties().readPropertiesFile(propertiesFile, playerUuid));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// update indexed sets
				this.indexedSets.clear();

				for (PlayerStatSet statSet : Registries.statSets.getValues()) {
					if (statSet == DefaultPlayerStatSet.RANK)
						continue;

					this.indexedSets.add(statSet.getId());
				}

				try (PreparedStatement statement = this.connection.prepareStatement("INSERT INTO " + INDEXED_SETS_TABLE + " VALUES (?)")) {
					for (String id : this.indexedSets) {
						statement.setString(1, id);
						statement.addBatch();
					}

					statement.executeBatch();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				uuidsIt.close();
			}
		}

		if (!first)
			this.storage.getLogger().info("Indexed " + counter + " players and " + this.indexedSets.size() + " stat sets");
	}

	/**
	 * Replaces all of a player's rows. Sets whose value is zero are not stored, so with wins 3 and
	 * kills 0 only the wins row exists. RANK is never stored, because it is computed from these
	 * rows.
	 */
	void insertStats(PlayerStatsData stats) throws IOException {
		if (!this.isOpen())
			return;

		try {
			synchronized (this.lock) {
				// first delete whatever was inside
				this.deleteStats(stats.getPlayerUUID());

				// and now re-insert
				try (PreparedStatement statement = this.connection.prepareStatement("INSERT INTO " + STATS_TABLE + " VALUES (?, ?, ?)")) {
					for (PlayerStatSet statSet : Registries.statSets.getValues()) {
						if (statSet == DefaultPlayerStatSet.RANK)
							continue;

						final Number value = statSet.getValue(stats);

						if (value.doubleValue() == 0)
							continue;

						statement.setString(1, stats.getPlayerUUID().toString());
						statement.setString(2, statSet.getId());
						statement.setDouble(3, value.doubleValue());

						statement.addBatch();
					}

					statement.executeBatch();
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * REPLACE INTO inserts the row and replaces any existing row that clashes on a unique key. A
	 * missing username is stored as SQL NULL.
	 */
	void upsertPlayerInfo(PlayerProperties properties) throws IOException {
		if (!this.isOpen())
			return;

		try {
			synchronized (this.lock) {
				final Optional<String> maybeUsername = properties.get("bedwars:username");

				try (PreparedStatement statement = this.connection.prepareStatement("REPLACE INTO " + PLAYER_INFO_TABLE + " VALUES (?, ?)")) {
					statement.setString(1, properties.getPlayerUUID().toString());

					if (maybeUsername.isPresent())
						statement.setString(2, maybeUsername.get());
					else
						statement.setNull(2, Types.VARCHAR);

					statement.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	void deleteStats(UUID playerUuid) throws IOException {
		if (!this.isOpen())
			return;

		try {
			synchronized (this.lock) {
				try (PreparedStatement statement = this.connection.prepareStatement("DELETE FROM " + STATS_TABLE + " WHERE player_uuid = ?")) {
					statement.setString(1, playerUuid.toString());

					statement.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	void deletePlayerInfo(UUID playerUuid) throws IOException {
		if (!this.isOpen())
			return;

		try {
			synchronized (this.lock) {
				try (PreparedStatement statement = this.connection.prepareStatement("DELETE FROM " + PLAYER_INFO_TABLE + " WHERE player_uuid = ?")) {
					statement.setString(1, playerUuid.toString());

					statement.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Emptying the sets table together with the stats leaves the stats table empty. The in-memory
	 * cache is not cleared here.
	 */
	void clearIndexAndStats() throws IOException {
		if (!this.isOpen())
			return;

		synchronized (this.lock) {
			try (Statement statement = this.connection.createStatement()) {
				statement.executeUpdate("DELETE FROM " + INDEXED_SETS_TABLE);
				statement.executeUpdate("DELETE FROM " + STATS_TABLE);
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}

	void clearPlayerInfo() throws IOException {
		if (!this.isOpen())
			return;

		synchronized (this.lock) {
			try (Statement statement = this.connection.createStatement()) {
				statement.executeUpdate("DELETE FROM " + PLAYER_INFO_TABLE);
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * While closed, this returns an all-null array of the requested length. Positions past the
	 * last result also stay null.
	 */
	UUID[] fetchLeaderboardUuids(String statSet, int offset, int length) throws IOException {
		if (!this.isOpen())
			return new UUID[length];

		// The lock is reentrant, so the rebuild it calls can take the same lock again.
		synchronized (this.lock) {
			// make sure that the database has indexed everything
			if (this.indexedSets.isEmpty())
				this.rebuildIndex("Indexing all player stats...");
			else if (!this.indexedSets.contains(statSet))
				this.rebuildIndex("Indexing all player stats due to missing stat set " + statSet + "...");

			final UUID[] result = new UUID[length];

			// fetch now
			try (PreparedStatement statement = this.connection.prepareStatement(
					SqlQuery.SQLITE_INDEXING_FETCH_LEADERBOARD.get(STATS_TABLE)
							.replace("{min}", String.valueOf(offset))
							.replace("{max}", String.valueOf(offset + length)))) {

				statement.setString(1, statSet);
				statement.setString(2, statSet);

				final ResultSet rs = statement.executeQuery();

				for (int i = 0; i < length; i++) {
					if (!rs.next())
						break;

					result[i] = UUID.fromString(rs.getString(1));
				}

				return result;
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Returns -1 while closed. Otherwise it returns the position for the stat set as computed by
	 * the rank query.
	 */
	int fetchRank(UUID playerUuid, String statSet) throws IOException {
		if (!this.isOpen())
			return -1;

		synchronized (this.lock) {
			// make sure that the database has indexed everything
			if (this.indexedSets.isEmpty())
				this.rebuildIndex("Indexing all player stats...");
			else if (!this.indexedSets.contains(statSet))
				this.rebuildIndex("Indexing all player stats due to missing stat set " + statSet + "...");

			try (PreparedStatement statement = this.connection.prepareStatement(
					SqlQuery.SQLITE_INDEXING_FETCH_RANK.get(STATS_TABLE))) {

				statement.setString(1, statSet);
				statement.setString(2, statSet);
				statement.setString(3, statSet);
				statement.setString(4, playerUuid.toString());

				final ResultSet rs = statement.executeQuery();

				if (rs.next())
					return rs.getInt(1);

				// it seems that the player doesn't have any stats yet.
				// if this is the case, we return the position he will have once he gets some values
				// and it is the amount of users existing + 1
				return this.countPlayers() + 1;
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Returns a UUID only when exactly one row matches. No match, several matches or a closed
	 * index give null.
	 */
	@Nullable
	UUID findUuidByUsername(String username) throws IOException {
		if (!this.isOpen())
			return null;

		synchronized (this.lock) {
			try (PreparedStatement statement = this.connection.prepareStatement("SELECT * FROM " + PLAYER_INFO_TABLE + " WHERE username = ?")) {
				statement.setString(1, username);

				final ResultSet rs = statement.executeQuery();

				if (!rs.next())
					return null;

				final UUID playerUuid = UUID.fromString(rs.getString("player_uuid"));

				if (rs.next())
					return null; // there should never be more than 1

				return playerUuid;
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Counts username rows, including players that have no stats rows, and returns 0 while closed.
	 */
	int countPlayers() throws IOException {
		if (!this.isOpen())
			return 0;

		synchronized (this.lock) {
			try (PreparedStatement statement = this.connection.prepareStatement("SELECT COUNT(*) FROM " + PLAYER_INFO_TABLE)) {

				final ResultSet rs = statement.executeQuery();

				if (rs.next())
					return rs.getInt(1);

				return 0;
			} catch (SQLException e) {
				throw new IOException(e);
			}
		}
	}
}
