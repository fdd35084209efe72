/*
 * Runs the teleporter special item. After a cooldown check it either teleports the player to their
 * team spawn at once or starts a per-tick countdown that ends in a teleport. During the countdown
 * the handler listens for events: moving 0.2 blocks or more aborts it, and clicks or drops on the
 * held slot are blocked. The experience bar shows the remaining time and a particle ring climbs
 * around the player. When a countdown was started, handleStop restores experience, item type and
 * metadata and plays a trail of rings.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.awt.Color;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TeleporterHandler extends ItemUseSession implements Listener {

	private static final String LAST_USE_KEY = "mbedwars:teleporter_last_use";

	private CountdownAnimation animation;
	private BukkitTask countdownTask;

	private Player player;
	private int heldSlot;
	private int countdownTicks;
	private float savedExp;
	private int savedLevel;

	public TeleporterHandler(final PlayerUseSpecialItemEvent event) {
		super(event);
	}

	@Override
	public void onUse(PlayerUseSpecialItemEvent event) {
		final Player player = event.getPlayer();
		final Arena2 arena = (Arena2) event.getArena().getNative();
		final ItemStack item = event.getItem();

		// The timestamp is set only when a countdown starts and is removed in handleStop, so this
		// check refuses a use only while an earlier countdown is still running.
		final long lastUse = BedwarsGlobals.getMetadataLong(player, LAST_USE_KEY, 0L);

		// last use
		if (System.currentTimeMillis() - lastUse <= (ConfigValue.teleporter_countdown * 1000L)) {
			stop();
			return;
		}

		PlayerAchievementsData.withAchievements(player, achievements -> {
			achievements.earn(DefaultPlayerAchievement.USE_TELEPORTER);
		});

		// play sound
		SoundType.EXTRAITEM_TELEPORTER_USE.playFor(player);

		// without countdown
		if (!ConfigValue.teleporter_countdown_enabled) {
			// Without a countdown the item is taken and the player is teleported to the team spawn
			// as stored, without the safe-location search the countdown path uses.
			takeItem();

			final XYZYP spawn = arena.getTeamSettings().getTeamSpawn(arena.getPlayerTeam(player));
			arena.teleport(player, spawn.toLocation(arena.getWorld()));
			stop();
			return;
		}

		// start counter
		Bukkit.getPluginManager().registerEvents(this, MBedwars.instance);

		// The listener registered just above stays active until handleStop unregisters it; this
		// timestamp feeds the cooldown check at the top.
		player.setMetadata(LAST_USE_KEY, new FixedMetadataValue(MBedwars.instance, System.currentTimeMillis()));

		MessageBuilder.ofConfig(Message.Teleporter).send(player);

		this.player = event.getPlayer();
		// Countdown length in ticks at 20 per second, so a configured 3 seconds gives 60 ticks.
		this.countdownTicks = ConfigValue.teleporter_countdown * 20;
		this.savedExp = player.getExp();
		this.savedLevel = player.getLevel();
		// The slot is captured now, because the countdown end and handleStop rewrite the item at
		// this index and the listeners guard this slot alone.
		this.heldSlot = player.getInventory().getHeldItemSlot();
		this.animation = new CountdownAnimation();

		// A gunpowder teleporter shows as glowstone dust while counting down; the original type is
		// set back on teleport or in handleStop.
		if (ItemType.fromMaterialOrDefault(event.getSpecialItem().getItemStack().getType(), ItemKind.ITEM, ItemType.AIR)
				== ItemType.GUNPOWDER)
			item.setType(ItemType.GLOWSTONE_DUST.getMaterial());

		// Runs once per server tick starting right away; when the counter reaches zero it consumes
		// one item, teleports to a safe spot near the team spawn and stops.
		this.countdownTask = new BukkitRunnable() {
			@Override
			public void run() {
				// teleport
				if (countdownTicks == 0) {
					// take item
					item.setAmount(item.getAmount() - 1);
					
					// When the last item is used the slot is cleared; otherwise the smaller stack
					// gets its original type back and is written to the slot.
					if (item.getAmount() <= 0)
						player.getInventory().setItem(heldSlot, new ItemStack(Material.AIR));
					else {
						item.setType(event.getSpecialItem().getItemStack().getType());
						player.getInventory().setItem(heldSlot, item);
					}

					// teleport
					if (arena != null)
						arena.teleport(
								player, ParseUtil.findSafeLocation(
										arena.getTeamSettings()
												.getTeamSpawn(arena.getPlayerTeam(player))
												.toLocation(arena.getWorld())));

					// stop
					stop();
					return;
				}

				// update visuals
				updateCountdown();
			}
		}.runTaskTimer(MBedwars.instance, 0L, 1L);
	}

	@Override
	public void handleStop() {
		// countdownTask is set only in the countdown path, so stops from the cooldown or
		// instant-teleport paths skip all of this cleanup.
		if (countdownTask != null) {
			HandlerList.unregisterAll(this);
			player.removeMetadata(LAST_USE_KEY, MBedwars.instance);
			countdownTask.cancel();
			// The trail starts before the experience is restored and uses the ring's final height
			// as its length.
			animation.playTrail(this);

			player.setExp(savedExp);
			player.setLevel(savedLevel);

			final ItemStack item = player.getInventory().getItem(heldSlot);

			// Turns the item now in the held slot back to the special item's type, undoing the
			// glowstone display.
			if (item != null)
				item.setType(getEvent().getSpecialItem().getItemStack().getType());
		}
	}

	private void updateCountdown() {
		// The bar fill is the remaining fraction, so 30 of 60 ticks gives 0.5, and the level is
		// whole seconds plus one, so 30 ticks show level 2.
		player.setExp((float) ((double) countdownTicks / (double) (ConfigValue.teleporter_countdown * 20)));
		player.setLevel((countdownTicks / 20) + 1);

		// The sound interval is remaining ticks over 15, clamped to 2 to 25, so ticking speeds up
		// near the end: 300 ticks give 20, 60 give 4, 20 give 2. The counter is decremented here
		// after being read.
		final int delay = Math.max(2, Math.min(25, countdownTicks-- / 15));

		// The animation and sound run on the background executor and read countdownTicks there,
		// after the decrement above.
		BedwarsGlobals.backgroundExecutor.run(() -> {
			animation.update(this);

			if (countdownTicks % delay == 0)
				SoundType.TELEPORTER_COUNTING.play(player.getLocation());
		});
	}

	@EventHandler
	protected void onInventoryClick(InventoryClickEvent event) {
		// Blocks clicks on the held slot's index and hotbar-number swaps into that slot for this
		// player only.
		if (event.getWhoClicked() == player &&
				(event.getSlot() == heldSlot || (event.getAction() == InventoryAction.HOTBAR_SWAP && event.getHotbarButton() == heldSlot)))
			event.setCancelled(true);
	}

	@EventHandler
	protected void onItemDrop(PlayerDropItemEvent event) {
		// Drops are cancelled only while the player is still holding the captured slot.
		if (event.getPlayer() == player)
			if (event.getPlayer().getInventory().getHeldItemSlot() == heldSlot)
				event.setCancelled(true);
	}

	@EventHandler
	protected void onPlayerMove(PlayerMoveEvent event) {
		if (event.getPlayer() == player)
			if (event.getFrom().distance(event.getTo()) >= 0.2) {
				MessageBuilder.ofConfig(Message.Teleporter_Failed).send(player);
				stop();
			}
	}

	/**
	 * Ring state: step is sized so that progress reaches HEIGHT after teleporter_countdown * 20
	 * updates, one per countdown tick.
	 */
	static class CountdownAnimation {

		final float HEIGHT = 1.75f;
		final float step = HEIGHT / (ConfigValue.teleporter_countdown * 20f);

		int angle = 0;
		float progress = 0f;

		private CountdownAnimation() {}

		public void update(final TeleporterHandler handler) {
			// finished
			if (progress >= HEIGHT)
				return;

			// The angle grows 5 degrees per update; on the update after it reaches 360 it resets
			// to 0 without drawing, so a full turn takes 73 updates.
			if (angle < 360) {
				angle += 5;

				// Drawn at the player's current position raised by progress, so the ring follows
				// the player while it climbs.
				final Location loc = handler.player.getLocation().add(0, progress, 0).clone();
				drawRing(progress, angle, loc, HEIGHT);

			} else
				angle = 0;

			progress += step;
		}

		/**
		 * Draws three particles 120 degrees apart on a circle of radius 1 around loc, coloured by
		 * how far the ring has climbed; loc is shifted back after each one.
		 */
		private void drawRing(final float progress, final float angle, final Location loc, final float height) {
			final float progressFactor = progress / height;
			final float size = 1f;

			// red
			double rad = Math.toRadians(angle);

			loc.add(size * Math.cos(rad), 0, size * Math.sin(rad));
			drawParticle(loc, progressFactor);
			loc.subtract(size * Math.cos(rad), 0, size * Math.sin(rad));

			// green
			rad = Math.toRadians(angle + 120f);

			loc.add(size * Math.cos(rad), 0, size * Math.sin(rad));
			drawParticle(loc, progressFactor);
			loc.subtract(size * Math.cos(rad), 0, size * Math.sin(rad));

			// blue
			rad = Math.toRadians(angle + 240f);

			loc.add(size * Math.cos(rad), 0, size * Math.sin(rad));
			drawParticle(loc, progressFactor);
			loc.subtract(size * Math.cos(rad), 0, size * Math.sin(rad));
		}

		private void drawParticle(final Location loc, final float progress) {
			// The hue is the height fraction: red at 0, then green and blue as the ring rises.
			final Color color = Color.getHSBColor(progress, 1f, 1f);
			final VarParticle particle = VarParticle.newDyedParticle(ParseUtil.toBukkitColor(color));

			particle.play(loc);
		}

		public void playTrail(final TeleporterHandler handler) {
			new BukkitRunnable() {

				// The trail is fixed at the player's position at stop time and draws rings every
				// 0.3 blocks below a top that drops 0.05 per tick, so a full 1.75 height lasts
				// about 35 ticks at the last angle.
				final Location origin = handler.player.getLocation().clone();
				final float total = CountdownAnimation.this.progress;

				float progress = 0f;

				@Override
				public void run() {
					final float step = 0.3f;

					float targetProgress;

					for (targetProgress = total - progress; (targetProgress -= step) > 0f;)
						drawRing(targetProgress, angle, origin.clone().add(0, targetProgress, 0), total);

					progress += 0.05f;

					if (progress >= total)
						cancel();
				}

			}.runTaskTimer(MBedwars.instance, 1L, 1L);
		}
	}
}
