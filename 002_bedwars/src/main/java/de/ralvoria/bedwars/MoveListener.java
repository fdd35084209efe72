/*
 * Enforces arena rules on every player move. Spectators who leave a running arena are pushed back
 * to where they came from, or sent to the spectate location if they were already outside. Players
 * in a running game die in water (if configured) or below the bottom border, and trigger enemy
 * traps by stepping on the trap block. Lobby players who fall to the world's minimum height are
 * returned to the lobby or, in the end lobby, to their team spawn.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.location.XYZ;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public class MoveListener {

    public static void handleMove(PlayerMoveEvent event){
        Player player = event.getPlayer();
        SpectatorImpl spectator = SpectatorManager.spectators.get(player);
        
        if(spectator != null){
            Location to = event.getTo();
            Arena2 arena = spectator.getNativeArena();
            
            // A spectator who crosses out of a running arena from inside is teleported back to the
            // from position and pushed back inward. The push is the current location minus the
            // target, times 1.3, capped by limitVelocity; e.g. moving from x=10 to x=11 gives
            // (-1.3, 0, 0). A spectator already outside goes to the spectate location instead.
            if(arena.getStatus() == ArenaStatus.RUNNING && !arena.isInside(to)){
                player.playEffect(to, Effect.ENDER_SIGNAL, 5);
                player.setAllowFlight(true);
                
                // allow player to go back if the player was in the game area before
                if(arena.isInside(event.getFrom())){
                    // distance player location and target location
                    Vector v = player.getLocation().toVector().subtract(event.getTo().toVector())
                    		.multiply(1.3d);
                    
                    // teleporting player back
                    arena.teleport(player, event.getFrom());
                    
                    // apply limited velocity vector
                    ParseUtil.limitVelocity(player, v);
                }else // otherwise, just teleport it to the spectate position
                	arena.teleport(player, SpectatorManager.getSpectateLocation(arena));
                
                SoundType.SPECTATOR_BORDER.play(player);
            }
        }else{
        	Arena2 arena = BedwarsGlobals.getArenaOfPlayer(player);
        	
	        if(arena != null){
	        	if(arena.getStatus() == ArenaStatus.RUNNING){
	                // The block at the player's block position decides both the water death, for
	                // flowing or still water, and the trap check.
	                Location loc = ParseUtil.toBlockLocation(event.getPlayer().getLocation());
	                Material typeM = loc.getBlock().getType();
	                ItemType type = ItemType.fromMaterialOrDefault(typeM, ItemKind.BLOCK, ItemType.AIR);
	                
	                if(ConfigValue.diein_water && (type == ItemType.FLOWING_WATER || type == ItemType.STATIONARY_WATER))
	                    arena.killPlayer(player);
	                
	                // trap check
	                if(ItemStackParser.onBlockMaterial(typeM) == ConfigValue.trap_item.getType() && !arena.canPlayerBypassTrap(player)){
	                    XYZ xyz = new XYZ(loc);
	                    // placedTraps maps block coordinates to the player who placed a trap
	                    // there; no entry means the block is not an armed trap.
	                    Player owner = arena.placedTraps.get(xyz);
	                
	                    // is activated trap?
	                    if(owner != null){
	                        // A trap fires only for a player of another team, and only while the
	                        // owner's team still has players; otherwise the trap stays in place.
	                        Team ownerTeam = arena.getPlayerTeam(owner);
	                        
	                        // does player not own the trap and is the owner's team still playing?
	                        if(arena.getPlayerTeam(player) != ownerTeam && !arena.getPlayersInTeam(ownerTeam).isEmpty()){
	                        	PlayerAchievementsData.withAchievements(player, achievements -> achievements.earn(DefaultPlayerAchievement.WALK_OVER_TRAP));
	                        	ConfigValue.effects_given_on_trap_trigger.forEach(eff -> player.addPotionEffect(eff, true));
	                            MessageBuilder.ofConfig(Message.Trap).send(owner);
	                            // The move is cancelled and the trap block removed right away,
	                            // while the sounds and smoke are scheduled on the background
	                            // executor.
	                            event.setCancelled(true);
	                            loc.getBlock().setType(Material.AIR);
	                            BedwarsGlobals.backgroundExecutor.schedule(() -> {
	                                SoundType.TRAP_CAUSE.play(player);
	                                SoundType.TRAP_OWNER.play(owner);
	                                VarParticle.PARTICLE_SMOKE.play(loc);
                            });
	                            
	                            // Dropping the entry means each trap triggers at most once.
	                            arena.placedTraps.remove(xyz); // remove trap from trap list
	                        }
	                    }
	                }
	                
	                // Void death: below the region's minimum Y for REGION arenas, below the world's
	                // minimum height for WORLD arenas.
	                if(ConfigValue.diein_border_bottom && player.isValid() &&
                		(arena.getRegenerationType() == RegenerationType.REGION && player.getLocation().getY() < arena.getMinPosition().getY() ||
                		 arena.getRegenerationType() == RegenerationType.WORLD && player.getLocation().getY() < ParseUtil.getMinHeight(player.getWorld()))){
	                    // The last damage cause is replaced with a VOID cause of 4.0 before the
	                    // kill, so it no longer shows whatever last hurt the player.
	                    player.setLastDamageCause(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.VOID, 4.0));
	                    arena.killPlayer(player);
	                }
		        }else if(arena.getStatus().isLobby() && event.getTo().getY() <= ParseUtil.getMinHeight(event.getTo().getWorld())){
		        	// The to position has reached the world's minimum height or below it; fall
		        	// distance is reset so the teleport carries no fall damage.
		        	player.setFallDistance(0f);
		        	
		        	// In the end lobby without endlobby_tptolobby, players return to their team's
		        	// spawn. Those with no team, and every other lobby case, go to the lobby
		        	// location and keep their current look direction.
		        	if(arena.getStatus() == ArenaStatus.END_LOBBY && !ConfigValue.endlobby_tptolobby){
		        		Team winnerTeam = arena.getPlayerTeam(player);
		        		
		        		if(winnerTeam != null)
		        			player.teleport(arena.getTeamSpawns().getTeamSpawn(winnerTeam).toLocation(arena.getBukkitWorld()));
		        		else
		        			arena.teleport(player, arena.getLobbyLocation().clone().setDirection(player.getLocation().getDirection()));
		        	}else
		        		arena.teleport(player, arena.getLobbyLocation().clone().setDirection(player.getLocation().getDirection()));
		            
		        	SoundType.LOBBY_OUTOFMAP.play(player);
		            player.playEffect(player.getLocation(), Effect.ENDER_SIGNAL, 0);
		        }
	        }
        }
    }
}
