/*
 * Names each SQL statement the storage classes run and loads its text lazily from the bundled
 * resource sql_queries/<lowercase constant name>.sql. For example, PLAYER_STATS_UPDATE reads
 * sql_queries/player_stats_update.sql. Each constant caches its text in one field shared by all
 * callers.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.IOException;

public enum SqlQuery {

    OPTIMIZE,

    // indexing
    SQLITE_INDEXING_CREATE,
    SQLITE_INDEXING_FETCH_LEADERBOARD,
    SQLITE_INDEXING_FETCH_RANK,

    // stats
    PLAYER_STATS_CREATE,
    PLAYER_STATS_CREATE_MYSQL8,
    PLAYER_STATS_GET_BY_UUID,
    PLAYER_STATS_GET_BY_NAME,
    PLAYER_STATS_UPDATE,
    PLAYER_STATS_FETCH_LEADERBOARD,
    PLAYER_STATS_FETCH_LEADERBOARD_POSITION,

    // achievement
    PLAYER_ACHIEVEMENTS_CREATE,
    PLAYER_ACHIEVEMENTS_GET,
    PLAYER_ACHIEVEMENTS_UPDATE,

    // properties
    PLAYER_PROPERTIES_CREATE,
    PLAYER_PROPERTIES_GET,
    PLAYER_PROPERTIES_UPDATE,

    // lock
    PLAYER_LOCKS_CREATE,
    PLAYER_LOCKS_GET,
    PLAYER_LOCKS_SET,
    PLAYER_LOCKS_UNSET,
    PLAYER_LOCKS_UNSET_ALL,

    // indexing
    PLAYER_UUIDS_GET,
    PLAYER_UUIDS_COUNT,

    // remove
    PLAYER_PURGE,
    PLAYER_ALL_PURGE,
    ;

    /**
     * Raw query text with the {table} token unreplaced, so each caller can pick its own table
     * name.
     */
    private String cachedQuery;

    public String get() {
        return fetchQuery(null, true);
    }

    public String get(@Nullable String customTableName){
        return fetchQuery(customTableName, true);
    }

    /**
     * The first call loads the resource and recurses once to apply the table name. {table} is
     * replaced on every call, not in the cache. With cache false the text is returned and then
     * cleared, so the next call reads the resource again.
     */
    public String fetchQuery(@Nullable String customTableName, boolean cache){
        if (this.cachedQuery != null) {
            try {
            if(customTableName != null)
                return this.cachedQuery.replace("{table}", customTableName);
            else
                return this.cachedQuery;
            } finally {
                if(!cache)
                    this.cachedQuery = null;
            }
        }

        try {
            this.cachedQuery = new String(FileIO.readBytes(MBedwars.instance.getResource("sql_queries/" + name().toLowerCase() + ".sql"), -1, true));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fetchQuery(customTableName, cache);
    }

}
