package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Optional;

public class Leaderboard {
    
    /**
     * Parallel arrays: index 0 holds rank 1, and names share the same index.
     */
    public static PlayerStatsData[] leaderboardPlayers = new PlayerStatsData[10];
    public static String[] leaderboardNames = new String[10];
    
    private Leaderboard(){}
    
    public static void refresh(@Nullable Runnable callback){
        // Requests as many entries as the arrays hold, starting at offset 0. The result must have
        // that many elements, with null where there are fewer players.
        BedwarsGlobals.migrationHandler.getPlayerStats().fetchLeaderboard(Config2.ranking_sortation, 0, leaderboardPlayers.length, (entry) -> {
            for(int i = 0; i < leaderboardPlayers.length; i++){
                if(entry[i] == null){
                    leaderboardPlayers[i] = null;
                    leaderboardNames[i] = null;
                    continue;
                }
                
                PlayerStatsData stats = entry[i].getKey();
                PlayerProperties properties = entry[i].getValue();
                // storeIfAbsent returns the earlier value, if any; otherwise the fetched object
                // becomes the cached one.
                final Optional<PlayerStatsData> existingStats = Registries.playerStats.storeIfAbsent(stats.getPlayerUUID(), stats);
                final Optional<PlayerProperties> existingProperties = Registries.playerProperties.storeIfAbsent(stats.getPlayerUUID(), properties);
                
                // cache the stats
                if(existingStats.isPresent()){
                	// A read-only cached entry is replaced. A writable one is kept and only its
                	// rank is updated, so values not yet saved are not overwritten.
                	if(existingStats.get().isReadOnly()){
                		Registries.playerStats.store(stats.getPlayerUUID(), stats);
                		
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

                if(existingProperties.isPresent()){
                    if(existingProperties.get().isReadOnly()){
                        // At this point stats may be the cached object, which has the same UUID.
                        Registries.playerProperties.store(stats.getPlayerUUID(), properties);

                    }else{
                        properties = existingProperties.get();
                    }
                }
                
                leaderboardPlayers[i] = stats;
                // "?" stands in when no username is stored.
                leaderboardNames[i] = properties.get("bedwars:username").orElse("?");
            }
            
            if(callback != null)
                callback.run();
        });
    }
    
    public static void updatePlayer(PlayerStatsData stats){
        // Stops at the first empty slot. A player who is not on the board is ignored.
        for(int i = 0; i < leaderboardPlayers.length; i++){
            final PlayerStatsData own = leaderboardPlayers[i];
            
            if(own == null)
                break;
            
            if(own.getPlayerUUID().equals(stats.getPlayerUUID())){
                leaderboardPlayers[i] = stats;
                break;
            }
        }
    }
    
}
