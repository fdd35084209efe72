/*
 * Gives fishing hooks a knockback hit on servers whose minor version is above 11. When a hook cast
 * by an arena player strikes a player on another team in the same arena, that player takes 0.1
 * damage from the hook and is pushed away from it. Nothing happens when a ProjectileDamageGuard
 * hook reports that hits should be ignored.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;

public class ProjectileHitListener implements Listener{
	
	@EventHandler
	public void onProjectileHit(ProjectileHitEvent e){
		if(ServerVersion.getCurrentHandler().getMinorVersion() > 11){
			if(e.getEntityType() == BukkitLookup.fishingHookEntityType){
				Projectile fishingRod = e.getEntity();
				if(fishingRod.getShooter() == null || !(fishingRod.getShooter() instanceof Player))return;
				
				Player p = (Player) fishingRod.getShooter();
				Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(p);
				if(arena == null)return;

				ProjectileDamageGuard guard = ServiceRegistry.hookManager.getHook(ProjectileDamageGuard.class);
				if(guard != null && guard.shouldIgnoreHits()) {
					return;
				}

				try{
					// getHitEntity is looked up by reflection. Any exception in this block is
					// printed and the knockback is skipped.
					Entity entity = (Entity) ProjectileHitEvent.class.getMethod("getHitEntity").invoke(e);

					if(entity == null || entity.getType() != EntityType.PLAYER)return;

					Player entityPlayer = (Player) entity;
					Arena2 targetArena = ServiceRegistry.arenaManager.getArenaOfPlayer(entityPlayer);

					if(targetArena == null || targetArena != arena)return;
					
					// Same-team hits are ignored.
					if(targetArena.getTeams().getPlayerTeam(p) == targetArena.getTeams().getPlayerTeam(entityPlayer))return;

					entityPlayer.damage(0.1, fishingRod);

					Vector vector = entityPlayer.getLocation().toVector();

					// Gives the direction from hook to player at unit length, then forces Y to 0.3
					// as an upward kick. A hook 3 blocks west at the same height gives (1, 0.3,
					// 0), which is added to the current velocity and set through
					// setClampedVelocity.
					vector.subtract(fishingRod.getLocation().toVector())
							  .normalize()
							  .setY(0.3);

					BukkitLookup.setClampedVelocity(
							entityPlayer,
							entityPlayer.getVelocity().add(vector)
					);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
}
