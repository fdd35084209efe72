/*
 * Filters damage to entities for the arena game and keeps armor bought as unbreakable intact.
 * onEntityDamage shields ranking-statue armor stands, spectators, and players in arenas that
 * aren't running. In a running game it also handles fall damage onto a rescue platform and void
 * deaths. restoreUnbreakableArmor reads an arena player's armor when they are hit and, one tick
 * later, writes it back with the unbreakable shop items reset. lastDamages maps each player to the
 * last hit another player dealt them and is filled by PlayerDamageHandler.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.shop.ShopProduct;
import de.ralvoria.bedwars.game.stats.RankingStatue;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.versions.Version;
import de.ralvoria.bedwars.versions.blockdata.BlockData;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public class DamageListener {
	
	/**
	 * Keyed by the damaged player, so each newly recorded hit replaces the previous one.
	 */
	public static Map<Player, DamageRecord> lastDamages = new HashMap<>();
	
	public static void onEntityDamage(EntityDamageEvent event) {
		Entity entity = event.getEntity();
		
		// anti statue damaging
		if(Version.getCurrent().getVersionNumber() >= 8 && !event.isCancelled() && event.getEntityType() == EntityType.ARMOR_STAND) {
			ArmorStand stand = (ArmorStand) entity;
			
			for(RankingStatue statue:BedwarsUtil.rankingStatues)
				if(statue.getArmorStand() != null && statue.getArmorStand().equals(stand)) {
					event.setCancelled(true);
					return;
				}
		}
		
		if(entity.getType() != EntityType.PLAYER)
			return;
		
		Player player = (Player) entity;
		
		// Spectators take no damage of any kind.
		if(ArenaPlayers.spectators.containsKey(player)) {
			event.setCancelled(true);
			return;
		}
		
		Arena2 arena = BedwarsUtil.getPlayerArena(player);
		
		// Players outside any arena keep the server's normal damage handling.
		if(arena == null)
			return;
		
		// cancel damage if game is not running
		if(arena.getStatus() == ArenaStatus.Running) {
			// anti rescue platform fall damage
			if(ConfigValue.rescueplatform_nodamage && event.getCause() == EntityDamageEvent.DamageCause.FALL &&
					BlockData.fromBlock(player.getLocation().getBlock().getRelative(BlockFace.DOWN)).isSimilarTo(ConfigValue.rescueplatform_material)) {
				event.setCancelled(true);
				return;
			}
			
			// die in the void
			if(ConfigValue.diein_void && event.getCause() == EntityDamageEvent.DamageCause.VOID) {
				event.setCancelled(true);
				arena.onVoidFall(player);
			}
			
		} else
			event.setCancelled(true);
	}
	
	/**
	 * Works only for players in an arena. The first pass marks which armor slots hold a shop
	 * product flagged unbreakable and counts them. A task is scheduled only when at least one such
	 * slot is found.
	 */
	public static void restoreUnbreakableArmor(final EntityDamageEvent event) {
		if(event.getEntityType() != EntityType.PLAYER)
			return;
		
		final Player entity = (Player) event.getEntity();
		
		if(BedwarsUtil.getPlayerArena(entity) == null)
			return;
		
		ItemStack[] copy1 = entity.getInventory().getArmorContents();
		final boolean[] hasUnbreakable = new boolean[copy1.length];
		int count = 0;
		
		for(int i = 0; i < copy1.length; i++) {
			if(copy1[i] == null || copy1[i].getType() == Material.AIR)
				continue;
			
			ShopProduct product = ShopProduct.getByItem(copy1[i].getItemMeta());
			
			if(product != null && product.isUnbreakable()) {
				hasUnbreakable[i] = true;
				count++;
			}
		}
		
		// The task runs one tick later, after this damage event has finished. It sets durability
		// -1 on the flagged slots of copy2 and then writes the whole armor array back.
		if(count >= 1){
			final ItemStack[] copy2 = entity.getInventory().getArmorContents();
			
			Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
                for(int i = 0; i < copy2.length; i++){
                    if(!hasUnbreakable[i])
                        continue;

                    // Each flagged slot is checked again against copy1's item before the copy2
                    // item in that slot is changed.
                    ShopProduct product = ShopProduct.getByItem(copy1[i].getItemMeta());

                    if(product != null && product.isUnbreakable())
                        copy2[i].setDurability((short) -1);
                }

                entity.getInventory().setArmorContents(copy2);
            }, 1L);
		}
	}
	
	/**
	 * Immutable record of one hit: the damaged player, the damager, the cause, and the projectile.
	 * The projectile is null when the hit wasn't from one.
	 */
	public static class DamageRecord {
		
		public final Player damaged, damager;
		public final EntityDamageEvent.DamageCause cause;
		public final Projectile proj;
		
		public DamageRecord(Player damaged, Player damager, EntityDamageEvent.DamageCause cause, Projectile proj) {
			this.damaged = damaged;
			this.damager = damager;
			this.cause = cause;
			this.proj = proj;
		}
		
	}
	
}
