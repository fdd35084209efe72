package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * Keeps what players had outside of the plugin's game (their inventory, armor, experience,
 * health, hunger, game mode, effects and flight) while they play an arena or use the setup tool
 * (inventory-backup), and gives it back to them afterwards. Players who come back while something
 * is still kept for them get it back as well.
 */
public class CommandHandler2 {

	/**
	 * Keyed by UUID, so a kept state survives the player leaving and joining again.
	 */
	private final Map<UUID, StoredState> states = new ConcurrentHashMap<>();

	/**
	 * Keeps the player's current state (replacing one kept before). Without inventory-backup
	 * nothing is kept.
	 */
	public void store(Player player){
		if(!Config2.inventory_backup)
			return;

		this.states.put(player.getUniqueId(), new StoredState(player));
	}

	/**
	 * Gives the player the state that has been kept for him. Without one, his inventory is only
	 * cleared (inventory-clear), so that no items of the game stay with him.
	 *
	 * @param keepStored whether it stays kept afterwards (so it may be given back again)
	 * @return whether a kept state was given back
	 */
	public boolean restore(Player player, boolean keepStored){
		// With keepStored the state stays in the map and can be given back again later.
		final StoredState state = keepStored ? this.states.get(player.getUniqueId()) : this.states.remove(player.getUniqueId());

		if(state == null){
			if(Config2.inventory_clear)
				clearInventory(player);

			return false;
		}

		state.apply(player);
		return true;
	}

	public boolean isStored(Player player){
		return this.states.containsKey(player.getUniqueId());
	}

	/**
	 * The player's state is forgotten without giving it back.
	 */
	public void forget(Player player){
		this.states.remove(player.getUniqueId());
	}

	/**
	 * The setup tool: entering keeps the player's state (whatever inventory-backup says, as the
	 * tool takes over his hotbar), leaving gives it back.
	 */
	public void setSetupMode(Player player, boolean enabled){
		setSetupMode(player, enabled, false, true);
	}

	/**
	 * @param keepStored when leaving: whether the kept state stays kept
	 * @param restore when leaving: whether the kept state is given back (else it's only forgotten
	 *                unless keepStored)
	 */
	public void setSetupMode(Player player, boolean enabled, boolean keepStored, boolean restore){
		if(enabled){
			// Setup keeps the state regardless of inventory-backup and overwrites any state kept
			// before.
			this.states.put(player.getUniqueId(), new StoredState(player));
			return;
		}

		// With restore false and keepStored true, nothing happens at all.
		if(restore)
			restore(player, keepStored);
		else if(!keepStored)
			forget(player);
	}

	/**
	 * A player joined the server: if a state is still kept for him (e.g. he left while he was in
	 * setup), he gets it back.
	 *
	 * @param restore whether it is given back (else it stays kept)
	 * @param clearIfNone whether his inventory is cleared when nothing is kept for him
	 */
	public void onJoin(Player player, boolean restore, boolean clearIfNone){
		if(!isStored(player)){
			if(clearIfNone && Config2.inventory_clear)
				clearInventory(player);

			return;
		}

		if(restore)
			restore(player, false);
	}

	/**
	 * The plugin (re)started while the player was online: like {@link #onJoin(Player, boolean, boolean)}.
	 */
	public void update(Player player, boolean restore, boolean clearIfNone){
		onJoin(player, restore, clearIfNone);
	}

	/**
	 * The player ended up in no arena (e.g. moving on to the next round failed): he gets his own
	 * state back and, if asked for, is sent to the hub.
	 */
	public void restoreAndSendToHub(Player player, boolean sendToHub){
		restore(player, false);

		if(sendToHub)
			ServiceRegistry.teleportManager.teleportToHub(player);
	}

	public Collection<UUID> getStoredPlayers(){
		// A snapshot copy, unaffected by later changes to the map.
		return new ArrayList<>(this.states.keySet());
	}

	private static void clearInventory(Player player){
		final PlayerInventory inventory = player.getInventory();

		inventory.clear();
		// A fresh array of the same length holds only nulls, which empties every armor slot.
		inventory.setArmorContents(new ItemStack[inventory.getArmorContents().length]);
		player.updateInventory();
	}


	private static class StoredState {

		private final ItemStack[] contents, armor;
		private final int level, foodLevel;
		private final float exp, saturation;
		private final double health;
		private final GameMode gameMode;
		private final Collection<PotionEffect> effects;
		private final boolean allowFlight, flying;

		StoredState(Player player){
			final PlayerInventory inventory = player.getInventory();

			// Items are cloned so later changes to the live inventory don't alter what is kept.
			this.contents = cloneAll(inventory.getContents());
			this.armor = cloneAll(inventory.getArmorContents());
			this.level = player.getLevel();
			this.exp = player.getExp();
			this.foodLevel = player.getFoodLevel();
			this.saturation = player.getSaturation();
			this.health = player.getHealth();
			this.gameMode = player.getGameMode();
			this.effects = new ArrayList<>(player.getActivePotionEffects());
			this.allowFlight = player.getAllowFlight();
			this.flying = player.isFlying();
		}

		void apply(Player player){
			final PlayerInventory inventory = player.getInventory();

			inventory.clear();
			// The items are cloned again on every apply, so a state kept for reuse never shares
			// item instances with a player.
			inventory.setContents(cloneAll(this.contents));
			inventory.setArmorContents(cloneAll(this.armor));
			player.updateInventory();

			player.setLevel(this.level);
			player.setExp(this.exp);
			player.setFoodLevel(this.foodLevel);
			player.setSaturation(this.saturation);
			// Health is clamped to between 0.5 and the current max health. A stored 20 with max 10
			// gives 10, and a stored 0 gives 0.5, so restoring never kills.
			player.setHealth(Math.max(0.5D, Math.min(player.getMaxHealth(), this.health)));
			player.setGameMode(this.gameMode);
			player.setFireTicks(0);

			// The loop runs over a copy because effects are removed while iterating.
			for(PotionEffect effect:new ArrayList<>(player.getActivePotionEffects()))
				player.removePotionEffect(effect.getType());

			for(PotionEffect effect:this.effects)
				player.addPotionEffect(effect);

			player.setAllowFlight(this.allowFlight);
			// Flying is set only when flight is allowed, since Bukkit rejects flying without
			// allowed flight.
			player.setFlying(this.allowFlight && this.flying);
		}

		@Nullable
		private static ItemStack[] cloneAll(@Nullable ItemStack[] items){
			if(items == null)
				return null;

			final ItemStack[] copy = new ItemStack[items.length];

			for(int i = 0; i < items.length; i++)
				copy[i] = items[i] != null ? items[i].clone() : null;

			return copy;
		}
	}
}
