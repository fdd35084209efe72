package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.PlayerDamageInfo;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Damage in arenas: nobody gets hurt outside of a running match or while spectating, team mates
 * don't hurt each other (neither do their companions), fall damage is scaled, freshly respawned
 * players are protected for a moment, and every hit of one player on another is remembered so
 * that a later death is counted for the right killer.
 */
public class EntityDamageListener implements Listener {

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onEntityDamage(EntityDamageEvent event){
		final Entity victim = event.getEntity();

		if(victim instanceof Player){
			handlePlayerDamage((Player) victim, event);
			return;
		}

		// companions (e.g. the guard dog) are not hurt by their own team
		if(event instanceof EntityDamageByEntityEvent && Config2.guarddog_prevent_team_damage){
			final Player damager = getDamagingPlayer(((EntityDamageByEntityEvent) event).getDamager());
			final UUID ownerId = GameAPI.get().getCompanionOwner(victim);

			if(damager != null && ownerId != null && isSameTeam(damager, Bukkit.getPlayer(ownerId)))
				event.setCancelled(true);
		}
	}

	private static void handlePlayerDamage(Player player, EntityDamageEvent event){
		if(GameAPI.get().isSpectator(player)){
			event.setCancelled(true);
			return;
		}

		final Arena2 arena = ServiceRegistry.worldLoader.getArenaOfPlayer(player);

		if(arena == null)
			return;

		if(arena.getStatus() != ArenaStatus.RUNNING){
			event.setCancelled(true);
			return;
		}

		// protection after a respawn
		if(Config2.respawn_protection > 0){
			final Instant respawnTime = ServiceRegistry.serverRegistry.get2(player, PlayerAction.MetadataKey.LAST_RESPAWN_TIME);

			if(respawnTime != null && Duration.between(respawnTime, Instant.now()).getSeconds() < Config2.respawn_protection
					&& event.getCause() != EntityDamageEvent.DamageCause.VOID){
				event.setCancelled(true);
				return;
			}
		}

		if(event.getCause() == EntityDamageEvent.DamageCause.FALL){
			if(Config2.fall_damage_multiplier <= 0){
				event.setCancelled(true);
				return;
			}

			event.setDamage(event.getDamage() * Config2.fall_damage_multiplier);
		}

		if(!(event instanceof EntityDamageByEntityEvent))
			return;

		final Entity damagerEntity = ((EntityDamageByEntityEvent) event).getDamager();
		Player damager = getDamagingPlayer(damagerEntity);

		// a companion counts as its owner
		if(damager == null){
			final UUID ownerId = GameAPI.get().getCompanionOwner(damagerEntity);

			if(ownerId != null)
				damager = Bukkit.getPlayer(ownerId);
		}

		if(damager == null || damager == player)
			return;

		// spectators and players of other arenas can't hurt anyone here
		if(GameAPI.get().isSpectator(damager) || ServiceRegistry.worldLoader.getArenaOfPlayer(damager) != arena){
			event.setCancelled(true);
			return;
		}

		if(isSameTeam(player, damager)){
			event.setCancelled(true);
			return;
		}

		ServiceRegistry.serverRegistry.set(player, PlayerAction.MetadataKey.LAST_DAMAGE, new PlayerDamageInfo(damager, event, Instant.now()));
	}

	/**
	 * The player behind the damage: the damager itself or the shooter of a projectile.
	 */
	@Nullable
	private static Player getDamagingPlayer(@Nullable Entity damager){
		if(damager instanceof Player)
			return (Player) damager;

		if(damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player)
			return (Player) ((Projectile) damager).getShooter();

		return null;
	}

	private static boolean isSameTeam(Player a, @Nullable Player b){
		if(b == null)
			return false;

		final Arena2 arena = ServiceRegistry.worldLoader.getArenaOfPlayer(a);

		if(arena == null || arena != ServiceRegistry.worldLoader.getArenaOfPlayer(b))
			return false;

		final Team team = arena.getPlayerTeam(a);

		return team != null && team == arena.getPlayerTeam(b);
	}
}
