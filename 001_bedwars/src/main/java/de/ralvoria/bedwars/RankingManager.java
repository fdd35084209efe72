/*
 * Keeps a ten-place leaderboard in two static arrays that callers read directly. updateRanking
 * fetches the top entries from the stats storage and merges each one with the stats and property
 * caches, keyed by player UUID. It then fills the stats and name arrays slot by slot and runs the
 * optional callback. updatePlayer swaps a newer stats object into the array when that player
 * already holds a slot.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Optional;

public class RankingManager {
    
    /**
     * Parallel to topNames: index i holds the stats at leaderboard position i+1, and topNames[i]
     * holds that player's name. Both are null for slots the fetch left empty.
     */
    public static PlayerStats2[] topStats = new PlayerStats2[10];
    public static String[] topNames = new String[10];
    
    private RankingManager(){}
    
    public static void updateRanking(@Nullable Runnable callback){
        // Asks for topStats.length entries from offset 0 in the configured sort order. The arrays
        // are only written inside this callback, so they change when the fetch completes, not when
        // updateRanking returns.
        ServiceRegistry.database.getStatsStorage().fetchLeaderboard(Config2.ranking_sortation, 0, topStats.length, (entries) -> {
            for(int i = 0; i < topStats.length; i++){
                if(entries[i] == null){
                    topStats[i] = null;
                    topNames[i] = null;
                    continue;
                }
                
                PlayerStats2 stats = entries[i].getKey();
                LeaderboardEntry properties = entries[i].getValue();
                // storeIfAbsent returns the earlier value, if any; otherwise the fetched object
                // becomes the cached one.
                final Optional<PlayerStats2> existingStats = Registries.playerStatsCache.storeIfAbsent(stats.getPlayerUUID(), stats);
                final Optional<LeaderboardEntry> existingProperties = Registries.playerPropertyCache.storeIfAbsent(stats.getPlayerUUID(), properties);
                
                // cache the stats
                if(existingStats.isPresent()){
                	// A read-only cached object is replaced by the fetched one. Otherwise the
                	// cached object is kept and only gets the fetched rank; if it was clean
                	// before, its dirty flag is cleared again, so copying the rank alone does not
                	// mark it.
                	if(existingStats.get().isReadOnly()){
                		Registries.playerStatsCache.store(stats.getPlayerUUID(), stats);
                		
                	}else{
                        final Number fetchedRank = DefaultPlayerStatSet.RANK.getValue(stats);
                        stats = existingStats.get();
                    	final boolean wasDirty = stats.isDirty();
                        DefaultPlayerStatSet.RANK.setValue(stats, fetchedRank);
                        
                        // keep the dirty state the stats had before
                        if(!wasDirty)
                            stats.setDirty(false);
                    }
                }

                // Properties follow the same rule: the fetched set replaces a read-only cached
                // one, and any other cached set is used in its place.
                if(existingProperties.isPresent()){
                    if(existingProperties.get().isReadOnly()){
                        Registries.playerPropertyCache.store(stats.getPlayerUUID(), properties);

                    }else{
                        properties = existingProperties.get();
                    }
                }
                
                topStats[i] = stats;
                // Shows "?" when the property set has no username entry.
                topNames[i] = properties.get("bedwars:username").orElse("?");
            }
            
            if(callback != null)
                callback.run();
        });
    }
    
    /**
     * Stops at the first null slot or the first UUID match. A player who is not on the leaderboard
     * is ignored.
     */
    public static void updatePlayer(PlayerStats2 stats){
        for(int i = 0; i < topStats.length; i++){
            final PlayerStats2 own = topStats[i];
            
            if(own == null)
                break;
            
            if(own.getPlayerUUID().equals(stats.getPlayerUUID())){
                topStats[i] = stats;
                break;
            }
        }
    }
    
}
