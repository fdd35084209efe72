package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.PlayerDamageInfo;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerIngameDeathEvent;
import de.ralvoria.bedwars.api.event.player.PlayerKillPlayerEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.NMSHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The death of a player in an arena: finds the killer (the last player who hurt him, else the one
 * who just destroyed his bed), fires the ingame death event, counts the stats, handles drops and
 * the death message. What happens afterwards (respawn, death spectating or leaving the match when
 * the bed is gone) is done by RespawnListener, which gets the death event passed on.
 */
public class PlayerDeathListener implements Listener {

	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerDeath(PlayerDeathEvent event){
		final Player player = event.getEntity();
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		if(arena == null)
			return;

		// outside of a match nothing is lost
		if(arena.getStatus() != ArenaStatus.RUNNING){
			event.getDrops().clear();
			event.setDroppedExp(0);
			event.setDeathMessage(null);
			skipDeathScreen(player);
			return;
		}

		final Team team = arena.getPlayerTeam(player);
		final Player killer = findKiller(player, arena, team);
		// A player without a team counts as finally dead, the same as one whose bed is gone.
		final boolean fatalDeath = team == null || arena.getTeamData().isBedDestroyed(team);
		// -1 tells the event that death spectating is off.
		final int spectateDuration = Config2.death_spectate_enabled ? Config2.death_spectate_time : -1;
		final PlayerIngameDeathEvent ingameEvent = killer != null ?
				new PlayerKillPlayerEvent(player, arena.getApi(), event, killer, fatalDeath, spectateDuration, !Config2.no_drops) :
				new PlayerIngameDeathEvent(player, arena.getApi(), event, fatalDeath, spectateDuration, !Config2.no_drops);

		// Listeners may change the event. The drops below follow its isDroppingItems.
		Bukkit.getPluginManager().callEvent(ingameEvent);

		// RespawnListener continues with it
		ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.AWAITING_RESPAWN_PASSTHROUGH, ingameEvent);
		// The damage record is cleared so it cannot name a killer for this player's next death.
		ServiceRegistry.playerMetadata.remove(player, PlayerAction.MetadataKey.LAST_DAMAGE);

		// a trap bypass that is not kept on death (magic milk's) ends with it
		if(!arena.isPlayerTrapBypassKeepOnDeath(player))
			arena.removePlayerTrapBypass(player);

		handleDrops(event, ingameEvent, killer);
		handleDeathMessage(event, arena, player, team, killer);
		countStats(player, killer, fatalDeath);

		if(killer != null){
			// Last-in-team applies when the victim is the only member left. It also applies when
			// the member list is empty, since allMatch holds on an empty stream. Any other fatal
			// kill is final.
			CurrencyRewardHook.rewardAll(killer, !fatalDeath ? PlayerStatEvent.KILL_PLAYER
					: team != null && arena.getPlayersInTeam(team).stream().allMatch(player::equals) ? PlayerStatEvent.KILL_PLAYER_LAST_IN_TEAM : PlayerStatEvent.KILL_PLAYER_FINAL);

			// a kill by an arrow, a kill with half a heart or less left
			if(player.getLastDamageCause() instanceof EntityDamageByEntityEvent && ((EntityDamageByEntityEvent) player.getLastDamageCause()).getDamager() instanceof Arrow)
				PlayerAchievements.acquireForPlayer(killer, achievements -> achievements.earn(DefaultPlayerAchievement.KILL_WITH_BOW));

			// Health counts half hearts, so 1 or less is at most half a heart.
			if(killer.getHealth() <= 1)
				PlayerAchievements.acquireForPlayer(killer, achievements -> achievements.earn(DefaultPlayerAchievement.KILL_WITH_HALF_HEART));
		}

		skipDeathScreen(player);
	}

	/**
	 * The player who gets the kill: the last one who hurt the victim (if that was recent), the
	 * one Bukkit names, or with reward-recent-deaths-to-bed-destroyer the one who just broke the
	 * victim's bed.
	 */
	@Nullable
	private static Player findKiller(Player player, Arena2 arena, @Nullable Team team){
		Player killer = null;
		// Recorded player damage wins over Bukkit's own killer. The bed destroyer is used only as
		// the last fallback.
		final PlayerDamageInfo damageInfo = GameAPI.get().getLastPlayerCausedDamage(player);

		if(damageInfo != null && !damageInfo.isOutdated())
			killer = damageInfo.getDamager();
		else if(player.getKiller() != null)
			killer = player.getKiller();
		else if(Config2.reward_recent_deaths_to_bed_destroyer && team != null)
			killer = BedDestroyerRewards.getRecentDestroyer(arena, team);

		// only players of the same match count, and nobody kills himself
		if(killer == null || killer == player || !killer.isOnline() || arena.getPlayerTeam(killer) == null)
			return null;

		return killer;
	}

	private static void handleDrops(PlayerDeathEvent event, PlayerIngameDeathEvent ingameEvent, @Nullable Player killer){
		// With drops off, the experience goes too.
		if(!ingameEvent.isDroppingItems()){
			event.getDrops().clear();
			event.setDroppedExp(0);
			return;
		}

		// keep only what the spawners produce (the resources)
		if(Config2.drop_only_itemspawner){
			// Removing through the iterator edits the event's own drop list in place.
			for(Iterator<ItemStack> it = event.getDrops().iterator(); it.hasNext(); ){
				final ItemStack is = it.next();

				if(is == null || GameAPI.get().getDropTypeByDrop(is) == null)
					it.remove();
			}
		}

		// the killer gets it all right away, else with no killer nothing drops
		if(Config2.drops_killer_auto_pickup){
			if(killer != null){
				// Copied first, because the event's list is cleared below.
				final List<ItemStack> drops = new ArrayList<>(event.getDrops());

				// addItem returns what did not fit. That rest lands at the killer's feet, not
				// where the victim died.
				for(ItemStack rest:killer.getInventory().addItem(drops.toArray(new ItemStack[0])).values())
					killer.getWorld().dropItemNaturally(killer.getLocation(), rest);

				killer.giveExp(event.getDroppedExp());
			}

			event.getDrops().clear();
			event.setDroppedExp(0);
		}
	}

	private static void handleDeathMessage(PlayerDeathEvent event, Arena2 arena, Player player, @Nullable Team team, @Nullable Player killer){
		if(Config2.deathmessage_remove){
			event.setDeathMessage(null);
			return;
		}

		String message = event.getDeathMessage();

		// An empty list for the cause keeps Bukkit's own message.
		if(Config2.deathmessage_custom_enabled){
			final List<String> options = getCustomMessages(player, killer);

			if(!options.isEmpty()){
				// Store placeholders and '&' colour codes are handled before the death
				// placeholders below.
				message = ChatColor.translateAlternateColorCodes('&', Message.getStore().replacePlaceholders(options.get(ThreadLocalRandom.current().nextInt(options.size())), null));
				message = formatMessage(message, player, team, killer, killer != null ? arena.getPlayerTeam(killer) : null);
			}
		}

		// A null or empty result removes the message instead of sending an empty line.
		if(message == null || message.isEmpty()){
			event.setDeathMessage(null);
			return;
		}

		// only the players of the match get to see it
		if(Config2.deathmessage_private){
			event.setDeathMessage(null);
			arena.broadcast(message);
		}else
			event.setDeathMessage(message);
	}

	private static List<String> getCustomMessages(Player player, @Nullable Player killer){
		// Any kill by a player uses the killed list, whatever the damage cause.
		if(killer != null)
			return Config2.deathmessage_custom_killed;

		final EntityDamageEvent lastDamage = player.getLastDamageCause();

		if(lastDamage == null)
			return Config2.deathmessage_custom_default;

		switch(lastDamage.getCause()){
			case VOID:
				return Config2.deathmessage_custom_void;

			case BLOCK_EXPLOSION:
			case ENTITY_EXPLOSION:
				return Config2.deathmessage_custom_explosion;

			case FALL:
				return Config2.deathmessage_custom_fall;

			case FIRE:
			case FIRE_TICK:
			case LAVA:
				return Config2.deathmessage_custom_fire;

			default:
				return Config2.deathmessage_custom_default;
		}
	}

	private static String formatMessage(String message, Player player, @Nullable Team team, @Nullable Player killer, @Nullable Team killerTeam){
		// For example, a killer at 7 of 20 health gives heartpercent 35, heartvisibleamount 4 and
		// heartamount 7. Without a killer all three are 0.
		final double health = killer != null ? Math.max(0, killer.getHealth()) : 0;
		// Kept at 1 or more, so the percent never divides by zero.
		final double maxHealth = killer != null ? Math.max(1, killer.getMaxHealth()) : 20;

		return message
				.replace("{player}", player.getDisplayName())
				.replace("{team}", team != null ? team.getDisplayName(player) : "")
				.replace("{teamcolor}", team != null ? team.getBungeeChatColor().toString() : "")
				.replace("{killer}", killer != null ? killer.getDisplayName() : "")
				.replace("{killerteam}", killerTeam != null ? killerTeam.getDisplayName(killer) : "")
				.replace("{killerteamcolor}", killerTeam != null ? killerTeam.getBungeeChatColor().toString() : "")
				.replace("{heartpercent}", "" + Math.round(health / maxHealth * 100D))
				.replace("{heartvisibleamount}", "" + (int) Math.ceil(health / 2D))
				.replace("{heartamount}", "" + (int) Math.ceil(health));
	}

	private static void countStats(Player player, @Nullable Player killer, boolean fatalDeath){
		// The victim's streak resets on every death, fatal or not.
		PlayerStats2.load(player, stats -> {
			stats.add("bedwars:deaths", 1);
			stats.set("bedwars:kill_streak", 0);

			if(fatalDeath)
				stats.add("bedwars:final_deaths", 1);
		});

		if(killer != null){
			PlayerStats2.load(killer, stats -> {
				stats.add("bedwars:kills", 1);

				// add returns the new value, which is a Double.
				final Number streak = stats.add("bedwars:kill_streak", 1);

				// A missing top streak reads as 0, so the first kill sets it to 1.
				if (streak.longValue() > stats.get("bedwars:top_kill_streak").longValue())
					stats.set("bedwars:top_kill_streak", streak);

				if(fatalDeath)
					stats.add("bedwars:final_kills", 1);
			});
		}
	}

	/**
	 * With death-skipscreen the player is respawned right away (one tick later, once the death has
	 * been processed).
	 */
	private static void skipDeathScreen(Player player){
		if(!Config2.death_skipscreen)
			return;

		Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
			// The player may have left or already respawned before this tick.
			if(player.isOnline() && player.isDead())
				NMSHelper.get().simulatePlayerClickingRespawn(player);
		}, 1L);
	}
}
