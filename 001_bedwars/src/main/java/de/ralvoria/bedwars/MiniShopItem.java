/*
 * Runs one use of the mini-shop item: a villager spawned against the clicked block face carries
 * metadata that opens the arena's shop for a clicking player, trails its owner and disappears
 * after a countdown. useItem stores the owner, takes the item and calls spawnVillager, which sets
 * the villager, the hologram and the per-tick task that handleStop later removes and cancels. Each
 * tick updateTick moves the hologram, steers the villager and counts timeLeft down once every 20
 * ticks, calling stop when time runs out, the villager is gone or the owner is offline. Listeners
 * registered in useItem are unregistered in handleStop.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.api.world.hologram.skin.HolographicHologramSkin;
import de.ralvoria.bedwars.tools.VarParticle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPoseChangeEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class MiniShopItem extends ItemUseSession implements Listener {

	private Player player;
	/**
	 * Incremented after each updateTick, so the first run sees 0 and both the 15-tick and 20-tick
	 * checks fire at once.
	 */
	private int tickCount = 0;
	private BukkitTask task;
	private LivingEntity villager;
	private HologramEntity hologram;
	/**
	 * Starts at 20 and fills the hologram's "time" placeholder.
	 */
	private int timeLeft = 20;
	private Collection<Listener> listeners;
	/**
	 * Keeps its phase fields between ticks, so the spiral continues instead of restarting each
	 * tick.
	 */
	private ParticleSpiral particles = new ParticleSpiral();

	public MiniShopItem(PlayerUseSpecialItemEvent e) {
		super(e);
	}

	@Override
	public void useItem(PlayerUseSpecialItemEvent e) {
		final Player player = e.getPlayer();
		final Block block = e.getClickedBlock();
		final BlockFace face = e.getClickedBlockFace();
		
		this.player = player;
		
		// Without a clicked block nothing is taken or spawned; handleStop then finds villager null
		// and returns right after unregistering.
		if (block == null) {
			stop();
			return;
		}

		PlayerAchievements.acquireForPlayer(player, achievements -> achievements.earn(DefaultPlayerAchievement.USE_MINISHOP));
		SoundEffects.EXTRAITEM_MINISHOP_USE.play(player);		
		
		// spawn Villager
		final Location loc = block.getLocation();
		// The block's corner plus the clicked face's direction, centred with .5 on x and z;
		// clicking the top of the block at (10, 64, -3) puts the villager at (10.5, 65, -2.5).
		final Location villagerLoc = new Location(
				loc.getWorld(),
				loc.getX() + (double) face.getModX() + .5,
				loc.getY() + (double) face.getModY(),
				loc.getZ() + (double) face.getModZ() + .5
		);
		
		takeItem();
		
		spawnVillager(villagerLoc, player);
		Bukkit.getPluginManager().registerEvents(this, MBedwars.instance);

		// register breed and pose listeners
		this.listeners = new ArrayList<>(2);

		// The breed listener removes any offspring whose mother is this villager.
		if (ServerVersion.getCurrentHandler().getMinorVersion() >= 11)
			this.listeners.add(new BreedListener());		

		// The pose listener wakes this villager whenever it starts sleeping.
		if (ServerVersion.getCurrentHandler().getMinorVersion() >= 15) {
			if (this.villager.getType() == EntityType.VILLAGER)
				this.listeners.add(new PoseListener());
		}

		for (Listener listener : this.listeners)
			Bukkit.getPluginManager().registerEvents(listener, MBedwars.instance);
	}
	
	@Override
	public void handleStop() {
		// Unregistering first stops onEntityDamage and the inner listeners even when stop comes
		// before anything was spawned.
		HandlerList.unregisterAll(this);

		if (this.listeners != null) {
			for (Listener listener : this.listeners)
				HandlerList.unregisterAll(listener);
		}
		
		if (this.villager == null)
			return;

		// Smoke and death sound are handed to the async runner, while the removal and task cancel
		// below run on the calling thread.
		ServiceRegistry.asyncTaskRunner.execute(() -> {
			spawnSmokeEffect(this.villager.getLocation());
			SoundEffects.ENTITY_VILLAGER_DEATH.play(this.villager.getLocation());
		});
		
		this.villager.remove();
		this.hologram.remove();
		// Cancelling the repeating task ends the updateTick calls.
		this.task.cancel();
	}

	private void spawnVillager(Location loc, Player player) {
		// spawn Villager
		this.villager = (LivingEntity) loc.getWorld().spawnEntity(loc, EntityType.VILLAGER);
		// The consumer receives the clicking player, not necessarily the owner, and opens the shop
		// of the arena from the triggering event with cause MINI_SHOP.
		ServiceRegistry.playerMetadata.set(this.villager, PlayerAction.MetadataKey.SPECIALITEM_MINISHOP, (Consumer<Player>) clicker -> ShopOpener.openShop(clicker, (Arena2) getEvent().getArena().getNative(), ShopOpenCause.MINI_SHOP));
		
		ConfigUtil.setCompanionOwner(this.villager, player);
		// Jump boost with amplifier 1 (level II) for Integer.MAX_VALUE ticks, so it lasts for the
		// villager's whole life.
		this.villager.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, Integer.MAX_VALUE, 1));
		ServerVersion.getNms().setMovementSpeed(this.villager, Config2.minishop_speed);
		ServerVersion.getNms().setEntitySilent(this.villager, true);		
		
		// create hologram
		this.hologram = WorldUtil.get(loc.getWorld()).spawnHologram(HologramSkinType.HOLOGRAM, loc);
		((HolographicHologramSkin) this.hologram.getSkin()).setPlayerSpecificLinesSupplier((player1, apply) -> {
			// Lines are rendered in the owner's context (this.player), not player1's, and split on
			// a literal backslash followed by n, since the Java literal "\\\\n" is the regex \\n.
			apply.accept(Arrays.asList(
					MessageBuilder.ofConfig(Message.MiniShop_Title)
						.setPlaceholder("title", Config2.dealer_title)
						.setPlaceholder("time", String.valueOf(this.timeLeft))
						.done(this.player)
						.split("\\\\n")
			));
		});
		
		// schedule task which destroys the villager after a specific interval
		this.task = new BukkitRunnable() {
			@Override
			public void run() {
				// Runs once per server tick, starting one tick after scheduling, until handleStop
				// cancels the task.
				updateTick();
				MiniShopItem.this.tickCount++;
			}
		}.runTaskTimer(MBedwars.instance, 1L, 1l);
	}

	private void updateTick() {
		// isValid turns false once the villager dies or is removed; that, or the owner going
		// offline, ends the use early.
		if (!this.villager.isValid() || !this.player.isOnline()) {
			stop();
			return;
		}
		
		// update hologram location
		this.hologram.teleport(this.villager.getLocation().add(0, 1.7, 0));
		
		// follow the owner while he is far away
		final Player player = this.player;
		
		if (player != null) {
			// A squared distance of 8 is about 2.83 blocks; beyond that a new path to the owner is
			// set every 15 ticks, while closer in a null target is passed on every tick.
			if (this.villager.getLocation().distanceSquared(player.getLocation()) >= 8) {
				if (this.tickCount % 15 == 0)
					ServerVersion.getNms().navigateTo(this.villager, player.getLocation());
			}else
				ServerVersion.getNms().navigateTo(this.villager, (Location) null);
		}
	
		// update hologram time
		if (this.tickCount % 20 == 0) {
			// Worked through: 20 becomes 19 on the very first tick (tickCount 0), then drops again
			// at ticks 20, 40 and so on, reaching -1 at tick 400, when stop is called, so the
			// villager lives about 400 ticks.
			this.timeLeft--;
			
			// 0 is still shown; only a negative value ends the use.
			if (this.timeLeft >= 0)
				((HolographicHologramSkin) this.hologram.getSkin()).updatePlayerSpecificLines();
			else
				stop();
		}
                // particles
                final ParticleSpiral s = this.particles;
                
                // s captures the one spiral, so each async call advances the same state.
                ServiceRegistry.asyncTaskRunner.execute(() -> {
                    s.spawnParticles(this.villager.getLocation());
                });
	}
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onEntityDamage(EntityDamageEvent e) {
		// HIGH runs after lower priorities, so this reverses a cancel they made for the villager,
		// letting it take damage and die, which updateTick then notices through isValid.
		if (e.getEntity() == this.villager)
			e.setCancelled(false);
	}

	class BreedListener implements Listener {

		@EventHandler(ignoreCancelled = true)
		public void onEntityBreed(EntityBreedEvent e) {
			// Only breeding where this villager is the mother counts; the newborn entity is
			// removed at once.
			if (e.getMother() != MiniShopItem.this.villager)
				return;

            e.getEntity().remove();
        }
    }

    class PoseListener implements Listener {

		@EventHandler(ignoreCancelled = true)
		public void onPoseChange(EntityPoseChangeEvent e) {
			if (e.getEntity() != MiniShopItem.this.villager)
				return;

            // Only a change into SLEEPING triggers the wake-up.
            if (e.getPose() != Pose.SLEEPING)
				return;

			// The wake-up is deferred to a scheduled task and calls Villager's declared wakeup
			// method by reflection.
			Bukkit.getScheduler().runTask(MBedwars.instance, () -> {
				try {
					final Method method = ReflectionUtil.findDeclaredMethod(Villager.class, "wakeup");
					method.invoke(e.getEntity());
				}catch (IllegalStateException ignored) {
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			});
		}
	}

	private void spawnSmokeEffect(Location loc) {
		// Six smoke particles at random offsets of 0 to 0.6 on x and z and 0 to 1.6 upward, then
		// three clouds stacked at heights 0.1, 0.6 and 1.4.
		for (int i = 0; i < 6; i++) {
			VarParticle.PARTICLE_SMOKE.play(loc.clone().add(
					ThreadLocalRandom.current().nextDouble(.6),
					ThreadLocalRandom.current().nextDouble(1.6),
					ThreadLocalRandom.current().nextDouble(.6)
			));
		}

		VarParticle.PARTICLE_CLOUD.play(loc.clone().add(.4, 1.4, .4));
		VarParticle.PARTICLE_CLOUD.play(loc.clone().add(.4, .6, .4));
		VarParticle.PARTICLE_CLOUD.play(loc.clone().add(.4, .1, .4));
	}
        
    /**
     * Two dust points per call, each driven by three phases stepping at different rates; the angle
     * set runs from 1 down to -1 and wraps back to 1, the offset set from 0 up to 1 and wraps to
     * -1.
     */
    static class ParticleSpiral {

        float angleX = 1f;
        float angleY = 1f;
        float angleZ = 1f;
        float offsetX = 0f;
        float offsetY = 0f;
        float offsetZ = 0f;

        public void spawnParticles(Location loc) {
            // With steps of 0.025, 0.035 and 0.0125, angleX cycles in about 80 calls, angleY in
            // about 57 and angleZ in about 160, so the combined path seldom repeats.
            angleX -= 0.025;
            if (angleX <= -1) {
                angleX = 1f;
            }
            angleY -= 0.035;
            if (angleY <= -1) {
                angleY = 1f;
            }
            angleZ -= 0.0125;
            if (angleZ <= -1) {
                angleZ = 1f;
            }
            // Each phase stays within [-1, 1], so its cosine lies between cos(1) ≈ 0.54 and 1: x
            // and z offsets range from about -0.42 to 0.5 and y from about 0.16 to 2.0. The shade
            // is the absolute mean of the three phases, 1 when all are 1.
            spawnDustParticle(loc
                    .clone()
                    .add(
                            Math.cos(-angleX) * 2 - 1.5,
                            Math.cos(angleY) * 4 - 2.0,
                            Math.cos(-angleZ) * 2 - 1.5
                    ), Math.abs(angleX + angleY + angleZ) / 3f);
            offsetX += 0.025;
            if (offsetX >= 1f) {
                offsetX = -1f;
            }
            offsetY += 0.035;
            if (offsetY >= 1f) {
                offsetY = -1f;
            }
            offsetZ += 0.0125;
            if (offsetZ >= 1f) {
                offsetZ = -1f;
            }
            spawnDustParticle(loc
                    .clone()
                    .add(
                            Math.cos(-offsetX) * 2 - 1.5,
                            Math.cos(offsetY) * 4 - 2.0,
                            Math.cos(-offsetZ) * 2 - 1.5
                    ), Math.abs(offsetX + offsetY + offsetZ) / 3f);
        }

        /**
         * r is expected in [0, 1] and becomes an even gray: r = 0.5 gives (127, 127, 127), r = 1
         * gives white.
         */
        private void spawnDustParticle(Location loc, float r) {
            VarParticle.newDyedParticle(
                    Color.fromRGB(
                            (int) (r * 255f),
                            (int) (r * 255f),
                            (int) (r * 255f)
                    )
            ).play(loc);
        }
    }

}
