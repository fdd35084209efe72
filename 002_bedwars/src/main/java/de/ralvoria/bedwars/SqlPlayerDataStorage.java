/*
 * Handles player locks and the table lifecycle for the SQL backend. A RemoteCache of UUIDs backs
 * the locks: a player counts as locked when their lock row names a server other than this cache's
 * tag. Setting a lock writes a row with this tag, and clearing it deletes the row. createTables
 * creates all four tables, runs both legacy conversions and then optimizes the stats table. Other
 * methods stream or count player UUIDs across the tables, purge one player or whole tables, and
 * release every lock held under this server's tag.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;
import de.ralvoria.bedwars.tools.ThrowingConsumer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

class SqlPlayerDataStorage extends AbstractSqlStorage implements StorageHandler.LockStore {

	/**
	 * AbstractSqlStorage.getLockCache reads this field through the connector's indexing storage,
	 * not through the current instance.
	 */
	final RemoteCache<UUID> lockCache;

	SqlPlayerDataStorage(SqlDataStorage storage) {
		super(storage);

		this.lockCache = this.createLockCache();
	}

	private RemoteCache<UUID> createLockCache() {
		return new RemoteCache<UUID>(this::runAsync) {

			@Override
			protected boolean isStillValid(UUID uuid) {
				// A cached entry stays valid only while the player is online on this server.
				return Bukkit.getPlayer(uuid) != null;
			}

			@Override
			protected boolean isLocked(UUID uuid) {
				try (Connection con = getConnection()) {
					try (PreparedStatement stmt = con.prepareStatement(SqlQuery.PLAYER_LOCKS_GET.get(LOCKS_TABLE))) {
						stmt.setString(1, uuid.toString());

						final ResultSet set = stmt.executeQuery();

						if (set.next()) {
							final String serverName = set.getString("server_name");

							// A NULL server_name counts as unlocked, and so does a row carrying
							// this server's own tag. For example, a row naming "a" seen from tag
							// "b" is locked. With a null tag, any non-null name counts as locked.
							return serverName != null && !serverName.equals(this.getTag());
						}

						return false;
					}

				} catch (Exception e) {
					handleError(e);

					// If the lock state cannot be read, the player is treated as locked.
					return true;
				}
			}

			@Override
			protected void setActive(UUID uuid, boolean locked) {
				try (Connection con = getConnection()) {
					if (locked) {
						try (PreparedStatement stmt = con.prepareStatement(SqlQuery.PLAYER_LOCKS_SET.get(LOCKS_TABLE))) {
							stmt.setString(1, uuid.toString());

							// A null tag is stored as SQL NULL, which isLocked on any server reads
							// as unlocked.
							if (this.getTag() == null)
								stmt.setNull(2, Types.VARCHAR);
							else
								stmt.setString(2, this.getTag());

							stmt.execute();
						}
					} else {
						try (PreparedStatement stmt = con.prepareStatement(SqlQuery.PLAYER_LOCKS_UNSET.get(LOCKS_TABLE))) {
							stmt.setString(1, uuid.toString());
							stmt.execute();
						}
					}

				} catch (Exception e) {
					handleError(e);
				}
			}
		};
	}

	void createTables() {
		this.runAsync(() -> {
			try (Connection con = this.getConnection()) {
				SqlQuery queryTemplate = SqlQuery.PLAYER_STATS_CREATE;

				// MySQL 8+ uses its own create statement
				if (this.getStorageType() == StatsUuidIndex.MYSQL) {
					if (con.getMetaData().getDatabaseMajorVersion() >= 8)
						queryTemplate = SqlQuery.PLAYER_STATS_CREATE_MYSQL8;
				}

				try (Statement stmt = con.createStatement()) {
					// create tables
					stmt.execute(queryTemplate.fetchQuery(STATS_TABLE, false)
							.replace("{table_properties}", PROPERTIES_TABLE)
					);

					stmt.execute(SqlQuery.PLAYER_ACHIEVEMENTS_CREATE.fetchQuery(ACHIEVEMENTS_TABLE, false));

					stmt.execute(SqlQuery.PLAYER_PROPERTIES_CREATE.fetchQuery(PROPERTIES_TABLE, false));

					stmt.execute(SqlQuery.PLAYER_LOCKS_CREATE.fetchQuery(LOCKS_TABLE, false));
				}

				// convert legacy data
				try {
					// The conversions run after the new tables exist, because the converter
					// inserts into the new achievements table. Each conversion has its own try
					// block, so an error in one does not skip the other. A "doesn't exist" message
					// is expected once a legacy table has been dropped, so it is not reported.
					this.connector.getAchievementStorage().convertLegacyAchievements(con);
				} catch (SQLException e) {
					// do not report if the table doesn't exist
					final String message = e.getMessage();

					if (message == null || !message.contains("doesn't exist"))
						handleError(e);
				}

				try {
					this.connector.getStatsStorage().convertLegacyStats(con);
				} catch (SQLException e) {
					// do not report if the table doesn't exist
					final String message = e.getMessage();

					if (message == null || !message.contains("doesn't exist"))
						handleError(e);
				}

				// optimize table
				try (Statement stmt = con.createStatement()) {
					stmt.execute(SqlQuery.OPTIMIZE.fetchQuery(null, false)
							.replace("{table_stats}", STATS_TABLE));
				}

				// Evicts the connection from the data source rather than only returning it. The
				// try-with-resources close still runs afterwards.
				this.evictConnection(con);

			} catch (Exception e) {
				handleError(e);
			}
		});
	}

	@Override
	public CloseableIterator<UUID> iterateUuids() {
		// close connection, statement and rows when done

		try {
			final Connection con = this.getConnection();
			final Statement stmt = con.createStatement();
			final ResultSet rows = stmt.executeQuery(SqlQuery.PLAYER_UUIDS_GET.get().replace("{table_stats}", STATS_TABLE)
					.replace("{table_properties}", PROPERTIES_TABLE)
					.replace("{table_achievements}", ACHIEVEMENTS_TABLE));

			return new CloseableIterator<UUID>() {

				UUID nextUuid = null;
				boolean closed = false, exhausted = false;

				@Override
				public void close() throws IOException {
					try {
						con.close();
						stmt.close();
						rows.close();

					} catch (SQLException e) {
						throw new IOException(e);
					}
				}

				@Override
				public boolean hasNext() {
					if (this.closed)
						throw new IllegalStateException("Iterator has been closed");

					if (this.exhausted)
						return false;

					// A prefetched value that has not been consumed yet is reused, so repeated
					// hasNext calls do not advance the rows.
					if (this.nextUuid != null)
						return true;

					try {
						while (rows.next()) {
							try {
								this.nextUuid = UUID.fromString(rows.getString(1));

								return true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						this.exhausted = true;

						return false;

					} catch (Exception e) {
						this.exhausted = true;

						e.printStackTrace();

						return false;
					}
				}

				@Override
				public UUID next() {
					if (this.closed)
						throw new IllegalStateException("Iterator has been closed");

					if (this.exhausted)
						throw new NoSuchElementException();

					// Lets next() work without a preceding hasNext() by fetching the row itself.
					if (this.nextUuid == null && !this.hasNext())
						throw new NoSuchElementException();

					final UUID ans = this.nextUuid;

					this.nextUuid = null;

					return ans;
				}
			};

		} catch (Exception e) {
			this.handleError(e);

			// empty iterator
			return new CloseableIterator.AlwaysClosed<>();
		}
	}

	@Override
	public void countPlayers(Consumer<Integer> callback) {
		this.runAsync(() -> {
			int count = 0;

			try (Connection con = this.getConnection()) {
				try (Statement stmt = con.createStatement()) {
					final ResultSet set = stmt.executeQuery(SqlQuery.PLAYER_UUIDS_COUNT.get()
							.replace("{table_stats}", STATS_TABLE)
							.replace("{table_properties}", PROPERTIES_TABLE)
							.replace("{table_achievements}", ACHIEVEMENTS_TABLE));

					// count stays 0 when the query fails or returns no row, so the callback cannot
					// tell these two cases apart.
					if (set.next())
						count = set.getInt(1);
				}


			} catch (Exception e) {
				this.handleError(e);

			} finally {
				if (callback != null)
					callback.accept(count);
			}
		});
	}

	@Override
	public void deletePlayer(UUID uuid) {
		// Only cancels the cached lock entry. The table rows are left untouched.
		this.runAsync(() -> this.getLockCache().cancel(uuid));
	}

	@Override
	public void flushAll() {
		// With no tag set there is nothing to release, so no task is scheduled.
		if (this.getLockCache().getTag() == null)
			return;

		this.runAsync(() -> {
			try (Connection con = this.getConnection()) {
				try (PreparedStatement stmt = con.prepareStatement(SqlQuery.PLAYER_LOCKS_UNSET_ALL.get(LOCKS_TABLE))) {
					stmt.setString(1, this.getLockCache().getTag());

					stmt.execute();
				}

			} catch (Exception e) {
				this.handleError(e);
			}
		});
	}

	@Override
	public void setServerName(String name) {
		// The same tag is written into new lock rows and compared against in isLocked.
		this.getLockCache().setTag(name);
	}

	@Override
	public void purgePlayer(UUID uuid, boolean clearStats, boolean clearAchievements, boolean clearProperties, @Nullable Consumer<Boolean> callback) {
		this.runAsync(() -> {
			boolean success = false;

			try (Connection con = this.getConnection()) {
				// Every table is purged over one connection. A failure stops the remaining tables
				// and reports false, and this code issues no rollback for tables already purged.
				final ThrowingConsumer<String> purge = table -> {
					try (PreparedStatement stmt = con.prepareStatement(SqlQuery.PLAYER_PURGE.get(table))) {
						stmt.setString(1, uuid.toString());
						stmt.executeUpdate();
					}
				};

				if (clearStats)
					purge.accept(STATS_TABLE);

				if (clearAchievements)
					purge.accept(ACHIEVEMENTS_TABLE);

				if (clearProperties)
					purge.accept(PROPERTIES_TABLE);

				success = true;
			} catch (Exception e) {
				this.handleError(e);

			} finally {
				if (callback != null)
					callback.accept(success);
			}
		});
	}

	@Override
	public void purgeAll(boolean clearStats, boolean clearAchievements, boolean clearProperties, @Nullable Consumer<Boolean> callback) {
		this.runAsync(() -> {
			boolean success = false;

			try (Connection con = this.getConnection()) {
				try (Statement stmt = con.createStatement()) {
					final ThrowingConsumer<String> purge = table -> stmt.execute(SqlQuery.PLAYER_ALL_PURGE.get(table));

					if (clearStats)
						purge.accept(STATS_TABLE);

					if (clearAchievements)
						purge.accept(ACHIEVEMENTS_TABLE);

					if (clearProperties)
						purge.accept(PROPERTIES_TABLE);
				}

				success = true;
			} catch (Exception e) {
				this.handleError(e);

			} finally {
				if (callback != null)
					callback.accept(success);
			}
		});
	}
}
