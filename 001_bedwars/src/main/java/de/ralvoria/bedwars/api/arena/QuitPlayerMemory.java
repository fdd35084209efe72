package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.api.game.shop.BuyGroup;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * What an arena remembers of a player who left a running game, so that they can rejoin where they
 * left off.
 */
public class QuitPlayerMemory {

	/**
	 * Only the player's UUID is kept, not the Player object itself.
	 */
	private final UUID uniqueId;
	private final Team team;
	private final boolean rejoinPermitted;
	private final Instant roundStartTime, quitTime;
	private final Duration playTime;
	private final boolean bypassTraps;
	private final Inventory playerPrivateInventory;
	private final int shopResourcesSpentAmount;
	/**
	 * Keys are compared by identity, not equals(): a level is found only with the very BuyGroup
	 * instance it was stored under.
	 */
	private final Map<BuyGroup, Integer> buyGroupLevels = new IdentityHashMap<>();
	private final Set<ShopItem> oneTimePurchaseBoughtItems = new HashSet<>();
	private final Map<String, Number> gameStats = new HashMap<>();
	/**
	 * The only field that can change after construction; see setSoloRejoinTask.
	 */
	private BukkitTask soloRejoinTask;

	public QuitPlayerMemory(Player player, Team team, boolean rejoinPermitted, Instant roundStartTime, Instant quitTime,
			Duration playTime, boolean bypassTraps, @Nullable Inventory playerPrivateInventory,
			@Nullable BukkitTask soloRejoinTask, int shopResourcesSpentAmount){
		// player must not be null, since its UUID is read here; the other arguments are stored as
		// given, without checks.
		this.uniqueId = player.getUniqueId();
		this.team = team;
		this.rejoinPermitted = rejoinPermitted;
		this.roundStartTime = roundStartTime;
		this.quitTime = quitTime;
		this.playTime = playTime;
		this.bypassTraps = bypassTraps;
		this.playerPrivateInventory = playerPrivateInventory;
		this.soloRejoinTask = soloRejoinTask;
		this.shopResourcesSpentAmount = shopResourcesSpentAmount;
	}

	public UUID getUniqueId(){
		return this.uniqueId;
	}

	public Team getTeam(){
		return this.team;
	}

	public boolean isRejoinPermitted(){
		return this.rejoinPermitted;
	}

	public Instant getRoundStartTime(){
		return this.roundStartTime;
	}

	public Instant getQuitTime(){
		return this.quitTime;
	}

	/**
	 * How long the player played in the round before leaving.
	 */
	public Duration getPlayTime(){
		return this.playTime;
	}

	public boolean getBypassTraps(){
		return this.bypassTraps;
	}

	@Nullable
	public Inventory getPlayerPrivateInventory(){
		return this.playerPrivateInventory;
	}

	public int getShopResourcesSpentAmount(){
		return this.shopResourcesSpentAmount;
	}

	/**
	 * The levels the player reached in the shop's buy groups; changeable.
	 */
	public Map<BuyGroup, Integer> getBuyGroupLevels(){
		// The map itself is returned, not a copy, so writing to it changes this memory. The same
		// holds for the two getters below.
		return this.buyGroupLevels;
	}

	/**
	 * The items that can only be bought once and that the player bought; changeable.
	 */
	public Set<ShopItem> getOneTimePurchaseBoughtItems(){
		return this.oneTimePurchaseBoughtItems;
	}

	/**
	 * The player's stats of this round; changeable.
	 */
	public Map<String, Number> getGameStats(){
		return this.gameStats;
	}

	/**
	 * The task that eliminates the player's team if they don't come back in time; null when
	 * there is none.
	 */
	@Nullable
	public BukkitTask getSoloRejoinTask(){
		return this.soloRejoinTask;
	}

	public void setSoloRejoinTask(@Nullable BukkitTask soloRejoinTask){
		this.soloRejoinTask = soloRejoinTask;
	}
}
