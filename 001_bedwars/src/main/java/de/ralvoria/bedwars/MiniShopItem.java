package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.tools.VarParticle;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Spawns a villager next to the clicked block that opens the shop when interacted with. It
 * follows its owner, shows the time it has left over its head and disappears after
 * {@link Config2#minishop_existence_time} seconds.
 */
public class MiniShopItem extends ItemUseSession implements Listener {

	private Player player;
	private Arena2 arena;
	private LivingEntity villager;
	private BukkitTask task;
	private int tickCount = 0;
	private int timeLeft;

	public MiniShopItem(PlayerUseSpecialItemEvent event){
		super(event);
	}

	@Override
	public void useItem(PlayerUseSpecialItemEvent event){
		final Player player = event.getPlayer();
		final Block block = event.getClickedBlock();
		final BlockFace face = event.getClickedBlockFace();

		// without a clicked block there is nowhere to spawn
		if(block == null || face == null){
			stop();
			return;
		}

		this.player = player;
		this.arena = (Arena2) event.getArena().getNative();
		this.timeLeft = Config2.minishop_existence_time;

		PlayerAchievements.acquireForPlayer(player, a -> a.earn(DefaultPlayerAchievement.USE_MINISHOP));
		SoundEffects.EXTRAITEM_MINISHOP_USE.play(player);

		takeItem();

		// in the middle of the block next to the clicked face
		final Location loc = block.getLocation();

		spawnVillager(new Location(
				loc.getWorld(),
				loc.getX() + face.getModX() + .5,
				loc.getY() + face.getModY(),
				loc.getZ() + face.getModZ() + .5));

		Bukkit.getPluginManager().registerEvents(this, MBedwars.instance);
	}

	@Override
	public void handleStop(){
		HandlerList.unregisterAll(this);

		// nothing was spawned when the use ended early
		if(this.villager == null)
			return;

		final Location loc = this.villager.getLocation();

		spawnSmokeEffect(loc);
		SoundEffects.ENTITY_VILLAGER_DEATH.play(loc);

		ServiceRegistry.serverRegistry.remove(this.villager, PlayerAction.MetadataKey.SPECIALITEM_MINISHOP);
		this.villager.remove();
		this.task.cancel();
	}

	private void spawnVillager(Location loc){
		this.villager = (LivingEntity) loc.getWorld().spawnEntity(loc, EntityType.VILLAGER);
		this.villager.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, Integer.MAX_VALUE, 1));
		this.villager.setCustomNameVisible(true);

		ConfigUtil.setCompanionOwner(this.villager, this.player);
		ServerVersion.getNms().setMovementSpeed(this.villager, Config2.minishop_speed);
		ServerVersion.getNms().setEntitySilent(this.villager, true);

		// interacting with the villager opens the shop (see PlayerInteractEntityListener)
		final Consumer<Player> openShop = clicker -> ShopOpener.openShop(clicker, this.arena, ShopOpenCause.MINI_SHOP);

		ServiceRegistry.serverRegistry.set(this.villager, PlayerAction.MetadataKey.SPECIALITEM_MINISHOP, openShop);

		updateName();

		this.task = new BukkitRunnable(){
			@Override
			public void run(){
				tick();
				MiniShopItem.this.tickCount++;
			}
		}.runTaskTimer(MBedwars.instance, 1L, 1L);
	}

	private void tick(){
		// the villager died or was removed, or its owner left
		if(!this.villager.isValid() || !this.player.isOnline()){
			stop();
			return;
		}

		// follow the owner while they are further away than about 2.8 blocks
		if(this.tickCount % 15 == 0 && this.villager.getWorld() == this.player.getWorld() &&
				this.villager.getLocation().distanceSquared(this.player.getLocation()) >= 8)
			ServerVersion.getNms().teleport2(this.villager, this.player.getLocation());

		if(this.tickCount % 20 == 0){
			this.timeLeft--;

			if(this.timeLeft < 0){
				stop();
				return;
			}

			updateName();
		}
	}

	private void updateName(){
		// a name tag has only one line, so line breaks of the message become spaces
		this.villager.setCustomName(MessageBuilder.ofConfig(Message.MiniShop_Title)
				.setPlaceholder("title", Config2.dealer_title)
				.setPlaceholder("time", String.valueOf(Math.max(0, this.timeLeft)))
				.done(this.player)
				.replace("\\n", " ")
				.replace("\n", " "));
	}

	/**
	 * Runs late, so that the villager can be hurt even where other handlers cancel damage to
	 * villagers (e.g. the dealers).
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onEntityDamage(EntityDamageEvent event){
		if(event.getEntity() == this.villager)
			event.setCancelled(false);
	}

	private static void spawnSmokeEffect(Location loc){
		for(int i = 0; i < 6; i++){
			VarParticle.PARTICLE_SMOKE.play(loc.clone().add(
					ThreadLocalRandom.current().nextDouble(.6),
					ThreadLocalRandom.current().nextDouble(1.6),
					ThreadLocalRandom.current().nextDouble(.6)));
		}

		VarParticle.PARTICLE_CLOUD.play(loc.clone().add(.4, 1.4, .4));
		VarParticle.PARTICLE_CLOUD.play(loc.clone().add(.4, .6, .4));
		VarParticle.PARTICLE_CLOUD.play(loc.clone().add(.4, .1, .4));
	}
}
