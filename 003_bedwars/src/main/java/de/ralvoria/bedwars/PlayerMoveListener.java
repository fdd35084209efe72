/*
 * Runs on every move. A spectator of a running arena who tries to leave its bounds is stopped,
 * pushed back and shown an effect and a sound. Players in a running arena can die in water if
 * configured, set off enemy traps, and die when they fall below the arena bottom as if from the
 * void. In a lobby, a fall to y <= 0 teleports the player back to the lobby spawn, keeping their
 * view direction.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.VarParticle;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.arena.RegenerationType;
import de.ralvoria.bedwars.game.location.XYZ;
import de.ralvoria.bedwars.game.playerdata.PlayerAchievements;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.message.Messages;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;

import java.util.Map;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PlayerMoveListener{
	
	public static void onPlayerMove(PlayerMoveEvent e){
		final Player p = e.getPlayer();
		
		// keep spectators inside the arena
		if(ArenaPlayers.spectators.containsKey(p)){
		    Location to = e.getTo();
            Arena a = ArenaPlayers.spectators.get(p).getArena();

            // The cancel keeps the spectator at the from position; the border only applies while
            // the arena is running.
            if(a.getStatus() == ArenaStatus.Running && !a.isInside(to)){
                p.playEffect(to, Effect.ENDER_SIGNAL, 5);
                p.setAllowFlight(true);

				// The push is the current position minus the target, scaled by 1.1; moving from
				// x=10 to x=10.3 gives an x velocity of about -0.33. It applies only when the
				// spectator starts inside, so one already outside is not pushed.
				if(a.isInside(e.getFrom()))
					EntityUtil.setVelocity(p, p.getLocation().toVector().subtract(e.getTo().toVector()).multiply(1.1));

                SoundEffects.SPECTATOR_BORDER.play(p);
                e.setCancelled(true);
            }
		}

		Arena a = BedwarsUtil.getPlayerArena(p);
		
		if(a != null){
			if(a.getStatus() == ArenaStatus.Running){
                Material m = p.getLocation().getBlock().getType();
                // Materials that are not recognised count as AIR, so the water check fails for
                // them.
                BedwarsMaterial type = BedwarsMaterial.findByMaterialOrDefault(m, ItemCategory.BLOCK, BedwarsMaterial.AIR);
                Location loc = e.getPlayer().getLocation().getBlock().getLocation();
				
				// water
				if(ConfigValue.diein_water && (type == BedwarsMaterial.FLOWING_WATER || type == BedwarsMaterial.STATIONARY_WATER))
					a.handleDeath(p);
				
				// trap
				if(m == Material.TRIPWIRE)
					m = Material.STRING;
				
				// A placed string shows up as a tripwire block, which is why TRIPWIRE was mapped
				// to STRING above, so it can match the configured trap item type.
				if(m != null && m == ConfigValue.trap_item.getType()){
					trapOuter:
					for(Map.Entry<String, Player> en : a.placedTraps.entrySet()){
						// placedTraps keys are location strings, parsed with XYZ.ofString and
						// compared with the coordinates of the block at the player's feet; the
						// value is the trap's owner.
						if(XYZ.ofString(en.getKey()).equals(XYZ.valueOf(loc))){
                            // Traps only fire on players of another team; the owner's team walks
                            // over them freely.
                            if(a.getPlayerTeam(e.getPlayer()) != a.getPlayerTeam(en.getValue())){
                                Player target = e.getPlayer(), owner = en.getValue();

                                PlayerAchievements.load(p, (achievements) -> achievements.earn(DefaultPlayerAchievement.WALK_OVER_TRAP));

                                SoundEffects.TRAP_CAUSE.play(target);
                                // Durations are in ticks: slowness for 160 ticks (8 s) at
                                // amplifier 1 (level II), blindness for 80 ticks (4 s) at level I.
                                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 40*4, 1));
                                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20*4, 0));

                                BedwarsUtil.sendMessage(owner, MessageBuilder.of(Messages.Trap));
                                SoundEffects.TRAP_OWNER.play(owner);

                                e.setCancelled(true);

                                VarParticle.PARTICLE_SMOKE.play(loc.getWorld(), loc, 1);

                                // The trap block is removed so it fires once, and the labelled
                                // break stops checking further entries.
                                loc.getBlock().setType(Material.AIR);

                                break trapOuter;
                            }
						}
					}
				}
				
				// missing void?
				if(ConfigValue.diein_border_bottom && !p.isDead() &&
						((a.getRegenerationType() == RegenerationType.Region && p.getLocation().getY() < a.getPosMin().getY()) ||
								(a.getRegenerationType() == RegenerationType.World && p.getLocation().getY() < 0))){
					
					// The VOID cause is set before handleDeath so death handling sees how the
					// player died. Region arenas use their minimum Y as the floor; World arenas
					// use y < 0.
					p.setLastDamageCause(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.VOID, 4.0));
					a.handleDeath(p);
				}
			}else if(a.getStatus().isLobby() && e.getTo().getY() <= 0){
				// Fall distance is reset so landing after the teleport deals no fall damage.
				p.setFallDistance(0);
				
				// The lobby location is cloned so setDirection does not change the stored lobby.
				a.teleport(p, a.getLobby().clone().setDirection(p.getLocation().getDirection()));
				SoundEffects.LOBBY_OUTOFMAP.play(p);
				p.playEffect(p.getLocation(), Effect.ENDER_SIGNAL, 0);
			}
		}
	}
}
