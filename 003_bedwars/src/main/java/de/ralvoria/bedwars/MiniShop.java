/*
 * Spawns a villager "dealer" beside the clicked block face, with an invisible armor stand above it
 * that shows a countdown name, and makes the dealer follow the player while particles circle it.
 * onUse sets the player and location, spawnDealer creates both entities and starts a one-tick
 * timer that calls tick, and tick ends the item through done() when the countdown runs out, the
 * dealer dies or the player goes offline. The instance registers itself for interact and damage
 * events, and on version 11 or higher it also registers a BreedCanceler, and cleanup unregisters
 * both. cleanup only removes entities if a dealer was spawned.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.VarParticle;
import de.ralvoria.bedwars.api.event.PlayerUseExtraItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.playerdata.PlayerAchievements;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.versions.Version;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class MiniShop extends ExtraItemAction implements Listener {
	
	private Player player;
	private BukkitTask tickTask;
	/**
	 * The first tick runs at ticks 0, so the countdown shows 19 first, reaches 0 at ticks 380, and
	 * goes negative at ticks 400, about 20 seconds at 20 ticks per second.
	 */
	private int ticks = 0, countdown = 20;
	
	private LivingEntity dealer;
	private ArmorStand titleStand;
	
	private ColorWaveParticles effect = new ColorWaveParticles();
	private Listener breedListener;

	
	@Override
	public void onUse(PlayerUseExtraItemEvent data) {
		// define player
		player = data.getPlayer();

		// define spawn location
		final Block block = data.getClickedBlock();
		final BlockFace face = data.getBlockFace();

		// Without a clicked block the item ends before it is consumed or any listener is
		// registered.
		if (block == null) {
			done();
			return;
		}

		PlayerAchievements.get(player, achievements -> achievements.earn(DefaultPlayerAchievement.USE_MINISHOP));

		SoundEffects.EXTRAITEM_MINISHOP_USE.play(player);

		// remove the item
		consumeItem();

		// Adds the face's offsets to the clicked block's corner coordinates, so the dealer spawns
		// in the neighbouring block on that side.
		spawnDealer(new Location(block.getWorld(), block.getLocation().getX() + face.getModX(), block.getLocation().getY() + face.getModY(), block.getLocation().getZ() + face.getModZ()));

		// register events
		Bukkit.getPluginManager().registerEvents(this, MBedwars.plugin);

		if (Version.getCurrent().getVersionNumber() >= 11) {
			Bukkit.getPluginManager().registerEvents(breedListener = new BreedCanceler(), MBedwars.plugin);
		}
	}
	
	private class BreedCanceler implements Listener {
		
		@EventHandler
		public void onBreed(EntityBreedEvent e) {
			// The breed is not cancelled; instead the offspring of a dealer-mothered breed is
			// removed.
			if (e.isCancelled() || e.getMother() != dealer)
				return;
			
			e.getEntity().remove();
		}
	}

	@Override
	public void cleanup() {
		// unregister
		HandlerList.unregisterAll(this);

		// Stays null on versions below 11, where no BreedCanceler is registered.
		if (breedListener != null)
			HandlerList.unregisterAll(breedListener);

		// The dealer is null when onUse returned early, and then titleStand and tickTask are unset
		// too, so stopping here avoids touching them.
		if (dealer == null)
			return;

		// remove dealer
		spawnSmoke(dealer.getLocation());
		SoundEffects.ENTITY_VILLAGER_DEATH.play(dealer.getLocation());
		dealer.remove();

		titleStand.remove();

		tickTask.cancel();
	}

	private void spawnDealer(Location loc) {
		dealer = (LivingEntity) loc.getWorld().spawnEntity(loc, EntityType.VILLAGER);
		dealer.setMetadata("mbw_isMinishop", new FixedMetadataValue(MBedwars.plugin, true));
		// Integer.MAX_VALUE duration keeps jump boost level 2 on the dealer for its whole life;
		// the speed applied below is double the configured value.
		dealer.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, Integer.MAX_VALUE, 1));
		Version.getCurrent().setSpeed(dealer, ConfigValue.minishop_speed * 2);
		Version.getCurrent().setEntityFlag(dealer, true);

		final ArmorStand stand = titleStand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
		stand.setVisible(false);
		stand.setGravity(false);
		stand.setCustomNameVisible(true);

		// schedule tick task
		tickTask = new BukkitRunnable() {

			@Override
			public void run() {
				tick();
				ticks += 1;
			}
		}.runTaskTimer(MBedwars.plugin, 1, 1);
	}

	private void tick() {
		if (dealer.isDead() || !player.isOnline()) {
			done();
			return;
		}

		titleStand.teleport(dealer);

		// follow the owner
		if (player != null) {
			// A squared distance of 8 is about 2.83 blocks; beyond that the path to the player is
			// only re-issued on every 15th tick, and when closer the dealer is told to stop.
			if (dealer.getLocation().distanceSquared(player.getLocation()) >= 8) {
				if (ticks % 15 == 0)
					Version.getCurrent().walkToEntity(dealer, player);
			} else
				Version.getCurrent().walkToLocation(dealer, null); // stop
		}

		// update custom name
		if (ticks % 20 == 0) {
			countdown -= 1;

			if (countdown >= 0)
				titleStand.setCustomName(MessageBuilder.fromMessages(Message.MiniShop_Title)
				.placeholder("title", ConfigValue.dealer_title)
				.placeholder("time", countdown + "")
				.done(player));
			else
				done();
		}

		// Called once per tick, so each call advances the particle wave by one step.
		effect.animate(dealer.getLocation());
	}

	@EventHandler
	public void onDealerInteract(PlayerInteractEntityEvent e) {
		// cancel the stand event
		if (e.getRightClicked() == titleStand)
			e.setCancelled(true);
	}

	/**
	 * At HIGH priority this un-cancels damage to the dealer even if an earlier handler cancelled
	 * it, so players can still kill it.
	 */
	@EventHandler (priority = EventPriority.HIGH)
	public void onDealerDamage(EntityDamageEvent e) {
		if (e.getEntity() == dealer)
			e.setCancelled(false);
	}

	/**
	 * Six smoke puffs use random offsets of 0 to 0.5 on X and Z and up to 1.4 on Y, and three
	 * cloud puffs are stacked at heights 1.4, 0.6 and 0.1.
	 */
	private void spawnSmoke(Location loc) {
		for (int i = 0; i < 6; ++i)
			VarParticle.PARTICLE_SMOKE.play(loc.getWorld(), loc.clone().add(BedwarsUtil.RAND.nextInt(6)/10D, BedwarsUtil.RAND.nextInt(8)/10D * (BedwarsUtil.RAND.nextInt(2) + 1), BedwarsUtil.RAND.nextInt(6)/10D), BedwarsUtil.RAND.nextInt(10));

		VarParticle.PARTICLE_CLOUD.play(loc.getWorld(), loc.clone().add(0.4, 1.4, 0.4), 0);
		VarParticle.PARTICLE_CLOUD.play(loc.getWorld(), loc.clone().add(0.4, 0.6, 0.4), 0);
		VarParticle.PARTICLE_CLOUD.play(loc.getWorld(), loc.clone().add(0.4, 0.1, 0.4), 0);
	}
	
	/**
	 * Two points sweep their coordinates across [-1, 1] at different rates: the first steps down
	 * and wraps to 1, the second steps up and wraps to -1. Through cos, each coordinate maps to an
	 * X/Z offset of about -0.42 to 0.5 and a Y offset of about 0.16 to 2. Brightness is the
	 * absolute sum divided by 3, so the very first point, at (1, 1, 1), is white.
	 */
	private static class ColorWaveParticles {
		
		float x1 = 1, y1 = 1, z1 = 1;
		float x2 = 0, y2 = 0, z2 = 0;
		
		public void animate(Location loc) {
			x1 -= 0.025;
			
			if (x1 <= -1)
				x1 = 1;
			
			y1 -= 0.035;
			
			if (y1 <= -1)
				y1 = 1;
			
			z1 -= 0.0125;
			
			if (z1 <= -1)
				z1 = 1;
			
			this.spawnParticle(
					loc.clone().add(
							Math.cos(-x1)*2 - 1.5,
							Math.cos(y1)*4 - 2,
							Math.cos(-z1)*2 - 1.5),
					(Math.abs(x1 + y1 + z1) / 3));
			
			x2 += 0.025;
			
			if (x2 >= 1)
				x2 = -1;
			
			y2 += 0.035;
			
			if (y2 >= 1)
				y2 = -1;
			
			z2 += 0.0125;
			
			if (z2 >= 1)
				z2 = -1;
			
			this.spawnParticle(
					loc.clone().add(
							Math.cos(-x2)*2 - 1.5,
							Math.cos(y2)*4 - 2,
							Math.cos(-z2)*2 - 1.5),
					(Math.abs(x2 + y2 + z2) / 3));
		}
		
		/**
		 * Equal RGB channels make every particle a grey shade, from black at 0 to white at 1.
		 */
		private void spawnParticle(Location loc, float f) {
			VarParticle.PARTICLE_COLOURED.play(loc.getWorld(), loc, Color.fromRGB((int) (f * 255), (int) (f * 255), (int) (f * 255)));
		}
	}
	
}
