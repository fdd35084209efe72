package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZYP;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Spawns a guard dog ({@link Config2#guarddog_type}) next to the clicked block that attacks the
 * nearest enemy of its owner's team. It may stay around its team's base, ignore damage from its
 * team and live for a limited time only (see the guarddog configs).
 */
public class GuardDogItem extends ItemUseSession implements Listener {

	/**
	 * How far (in blocks) the dog looks for enemies.
	 */
	private static final double TARGET_RANGE = 16D;
	/**
	 * How far (in blocks) the dog may leave its base when it stays at it.
	 */
	private static final double BASE_RANGE = 12D;

	private Arena arena;
	private Arena2 nativeArena;
	private Team team;
	private LivingEntity dog;
	@Nullable private Location base;
	private BukkitTask task;
	/**
	 * Counted in server ticks and raised by 10 on each run of the timer.
	 */
	private int ticksAlive = 0;

	public GuardDogItem(PlayerUseSpecialItemEvent event){
		super(event);
	}

	@Override
	public void useItem(PlayerUseSpecialItemEvent event){
		final Player player = event.getPlayer();
		final Block block = event.getClickedBlock();
		final BlockFace face = event.getClickedBlockFace();

		this.arena = event.getArena();
		this.nativeArena = (Arena2) this.arena.getNative();
		this.team = this.arena.getPlayerTeam(player);

		// without a clicked block there is nowhere to spawn, without a team nobody to guard
		if(block == null || face == null || this.team == null){
			stop();
			return;
		}

		// Once the block and team checks pass, the achievement is granted and the item taken, even
		// if the spawned entity turns out unusable below.
		PlayerAchievements.acquireForPlayer(player, a -> a.grantAchievement("use_guarddog", false, false));

		takeItem();

		final Location loc = block.getLocation();
		// One block off the clicked face, centred on X and Z. A click on the top of block (10, 64,
		// -3) spawns at (10.5, 65, -2.5).
		final Entity entity = loc.getWorld().spawnEntity(new Location(
				loc.getWorld(),
				loc.getX() + face.getModX() + .5,
				loc.getY() + face.getModY(),
				loc.getZ() + face.getModZ() + .5), Config2.guarddog_type);

		// types that can't fight are of no use
		if(!(entity instanceof LivingEntity)){
			entity.remove();
			stop();
			return;
		}

		this.dog = (LivingEntity) entity;
		// The maximum is set first, so that the following health value is not capped by the type's
		// default maximum.
		this.dog.setMaxHealth(Config2.guarddog_health);
		this.dog.setHealth(Config2.guarddog_health);

		if(!Config2.guarddog_display_name.isEmpty()){
			this.dog.setCustomName(MessageBuilder.ofString(Config2.guarddog_display_name)
					.setPlaceholder("team", this.team.getDisplayName())
					.setPlaceholder("player", player.getName())
					.done(player));
		}

		ConfigUtil.setCompanionOwner(this.dog, player);

		if(Config2.guarddog_stay_at_base){
			final XYZYP spawn = this.arena.getTeamSpawn(this.team);

			// If the team has no spawn, base stays null. The dog then roams and searches around
			// itself with TARGET_RANGE.
			if(spawn != null)
				this.base = spawn.toLocation(this.dog.getWorld());
		}

		// Registered only for a spawned dog. handleStop unregisters it again.
		Bukkit.getPluginManager().registerEvents(this, MBedwars.instance);

		// The first run is immediate, then one run every 10 ticks.
		this.task = new BukkitRunnable(){
			@Override
			public void run(){
				tick();
			}
		}.runTaskTimer(MBedwars.instance, 0L, 10L);
	}

	@Override
	public void handleStop(){
		HandlerList.unregisterAll(this);

		if(this.task != null)
			this.task.cancel();

		// The dog never outlives the session.
		if(this.dog != null && this.dog.isValid())
			this.dog.remove();
	}

	private void tick(){
		// A negative guarddog_alive_duration means no time limit. With 30 (seconds), the session
		// stops once ticksAlive reaches 600, after 60 runs.
		this.ticksAlive += 10;

		// the dog died, the game ended or its time is up
		if(!this.dog.isValid() || this.arena.getStatus() != ArenaStatus.RUNNING ||
				(Config2.guarddog_alive_duration >= 0 && this.ticksAlive >= Config2.guarddog_alive_duration * 20)){
			stop();
			return;
		}

		final Location dogLoc = this.dog.getLocation();
		final Location center = this.base != null ? this.base : dogLoc;
		final Player enemy = BukkitLookup.getNearestEnemy(this.nativeArena, center, this.team);
		// Compared squared to avoid a square root: 144 (12 blocks) around the base, 256 (16
		// blocks) around the dog.
		final boolean enemyInRange = enemy != null && !SpectatorManager.isSpectating(enemy) &&
				enemy.getLocation().distanceSquared(center) <= (this.base != null ? BASE_RANGE * BASE_RANGE : TARGET_RANGE * TARGET_RANGE);

		// Only Mob types can be given a target. Other living entities are not steered towards
		// enemies.
		if(this.dog instanceof Mob)
			((Mob) this.dog).setTarget(enemyInRange ? enemy : null);

		// nobody to chase: back to the base
		if(!enemyInRange && this.base != null && dogLoc.getWorld() == this.base.getWorld() &&
				dogLoc.distanceSquared(this.base) > 4 * 4)
			ServerVersion.getNms().navigateTo(this.dog, this.base);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onEntityDamageByEntity(EntityDamageByEntityEvent event){
		// the dog bites
		if(event.getDamager() == this.dog){
			// Bitten non-players always take the multiplied damage. Only players are checked for
			// the team.
			final Player victim = event.getEntity() instanceof Player ? (Player) event.getEntity() : null;

			// never bites its own team
			if(victim != null && this.arena.getPlayerTeam(victim) == this.team){
				event.setCancelled(true);
				return;
			}

			// A multiplier of 2 on 3 damage gives 6.
			event.setDamage(event.getDamage() * Config2.guarddog_damage_multiplier);
			return;
		}

		// the dog is hit by its own team
		if(event.getEntity() == this.dog && Config2.guarddog_prevent_team_damage){
			// Projectiles count through their shooter when it is a player.
			final Player damager = getDamagingPlayer(event.getDamager());

			if(damager != null && this.arena.getPlayerTeam(damager) == this.team)
				event.setCancelled(true);
		}
	}

	@Nullable
	private static Player getDamagingPlayer(Entity damager){
		if(damager instanceof Player)
			return (Player) damager;

		if(damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player)
			return (Player) ((Projectile) damager).getShooter();

		return null;
	}
}
