/*
 * Each constant names an SQL text stored as the resource sql_queries/<lowercase name>.sql, loaded
 * on first use and kept per constant. For example, PLAYER_STATS_UPDATE reads
 * sql_queries/player_stats_update.sql. Callers can pass a table name that replaces every {table}
 * placeholder.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;

public enum SqlQueries {
	OPTIMIZE,
	SQLITE_INDEXING_CREATE,
	SQLITE_INDEXING_FETCH_LEADERBOARD,
	SQLITE_INDEXING_FETCH_RANK,
	PLAYER_STATS_CREATE_SHARED,
	PLAYER_STATS_CREATE_LEGACY,
	PLAYER_STATS_CREATE_MODERN,
	PLAYER_STATS_GET_BY_UUID,
	PLAYER_STATS_GET_BY_NAME,
	PLAYER_STATS_UPDATE,
	PLAYER_STATS_FETCH_LEADERBOARD,
	PLAYER_STATS_FETCH_LEADERBOARD_POSITION,
	PLAYER_ACHIEVEMENTS_CREATE,
	PLAYER_ACHIEVEMENTS_GET,
	PLAYER_ACHIEVEMENTS_UPDATE,
	PLAYER_PROPERTIES_CREATE,
	PLAYER_PROPERTIES_GET,
	PLAYER_PROPERTIES_UPDATE,
	PLAYER_LOCKS_CREATE,
	PLAYER_LOCKS_GET,
	PLAYER_LOCKS_SET,
	PLAYER_LOCKS_UNSET,
	PLAYER_LOCKS_UNSET_ALL,
	PLAYER_UUID_GET_BY_NAME,
	PLAYER_UUIDS_GET,
	PLAYER_UUIDS_COUNT,
	PLAYER_PURGE,
	PLAYER_ALL_PURGE,
	PLAYER_PURGE_STAT_SET,
	PLAYER_USERNAMES_MIGRATE;

	private String cachedSql;

	public String get(){
		return getQuery(null, true);
	}

	public String get(@Nullable String table){
		return getQuery(table, true);
	}

	/**
	 * With cache false the text is still returned, but the finally block clears it afterwards, so
	 * the next call reads the resource again.
	 */
	public String getQuery(@Nullable String table, boolean cache){
		if(this.cachedSql != null){
			try{
				return table != null ? this.cachedSql.replace("{table}", table) : this.cachedSql;
			}finally{
				if(!cache)
					this.cachedSql = null;
			}
		}

		try{
			final InputStream is = MBedwars.instance.getResource("sql_queries/"+name().toLowerCase()+".sql");

			if(is == null)
				throw new IllegalStateException("Failed to find internal file "+name().toLowerCase()+".sql");

			this.cachedSql = new String(IOUtil.readBytes(is, -1, true));
		}catch(RuntimeException e){
			throw e;
		}catch(Exception e){
			e.printStackTrace();
		}

		// After loading, the recursive call takes the cached branch above, which applies the table
		// substitution and the cache rule.
		return getQuery(table, cache);
	}
}
