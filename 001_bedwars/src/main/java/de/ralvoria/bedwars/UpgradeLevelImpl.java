/*
 * Describes one level of an upgrade: its icon, its price in a drop type, and its duration,
 * amplifier and trigger handler. When the upgrade auto-scales prices, the price grows with the
 * team's queued traps. canAfford compares the player's holdings with that price, either through
 * the drop type's custom handler or by counting matching inventory items. The trigger handler is
 * looked up in the registry by id; while that id is unregistered only the id is kept and the
 * handler stays null, so isTrap is false.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@Getter
public class UpgradeLevelImpl implements UpgradeLevel {

	public UpgradeLevelImpl(Upgrade upgrade, int level, String triggerHandlerId, ItemStack icon, DropType priceDropType, int regularPriceAmount, int duration, double amplifier) {
		this.upgrade = upgrade;
		this.level = level;
		this.icon = icon;
		this.priceDropType = priceDropType;
		this.regularPriceAmount = regularPriceAmount;
		this.duration = duration;
		this.amplifier = amplifier;

		// Goes through setTriggerHandlerId so an already registered handler is resolved
		// immediately.
		setTriggerHandlerId(triggerHandlerId);
	}

	/**
	 * Leaves icon, price drop type and handler unset; the handler id stays "UNDEFINED" and price,
	 * duration and amplifier keep their defaults.
	 */
	public UpgradeLevelImpl(Upgrade upgrade, int level) {
		this.upgrade = upgrade;
		this.level = level;
	}

	private final Upgrade upgrade;

	private final int level;

	private String triggerHandlerId = "UNDEFINED";
	private UpgradeTriggerHandler triggerHandler;

	private ItemStack icon;
	private DropType priceDropType;
	@Setter private Integer forceSlot;

	// common values
	@Setter private int regularPriceAmount = 1;
	@Setter private int duration = 0;
	@Setter private double amplifier = 1;

	@Override
	public void setIcon(ItemStack itemStack) {
		Validate.notNull(itemStack, "icon");
		Validate.isTrue(itemStack.getType() != Material.AIR, "icon may not be AIR");

		// Stores a clone, so later changes to the caller's stack do not alter the icon.
		icon = itemStack.clone();
	}

	@Override
	public void setPriceDropType(DropType type) {
		Validate.notNull(type, "dropType");

		priceDropType = type;
	}

	@Override
	public int getPriceAmount(Player player) {
		Validate.notNull(player, "player");

		final Arena arena = GameAPI.get().getArenaByPlayer(player);
		final Team team = arena != null ? arena.getPlayerTeam(player) : null;

		// A player outside an arena or without a team pays the regular price.
		if (arena == null || team == null)
			return this.regularPriceAmount;

		return getPriceAmount(arena, team);
	}

	@Override
	public int getPriceAmount(Arena arena, Team team) {
		Validate.notNull(arena, "arena");
		Validate.notNull(team, "team");

		if (!upgrade.isPriceAutoScaling())
			return regularPriceAmount;

		// get current traps
		final UpgradeState state = arena.getUpgradeState(team);
		int traps = state != null ? state.getQueuedTraps().size() : 0;

		// With no state or an empty trap queue the base price applies.
		if (state == null || traps < 1)
			return regularPriceAmount;

		// every queued trap doubles the price, capped by the queue limit
		if (traps < ConfigValue.maxTrapsQueueable)
			traps++;

		// calculate value
		int amount = regularPriceAmount;

		// Doubles once per pass. With a regular price of 1 and a cap of 3: one queued trap makes
		// traps 2, giving 2; two make 3, giving 4; a full queue of 3 is not incremented, so it
		// also gives 4.
		for (int i = 1; i < traps; i++)
			amount += amount;

		return amount;
	}

	@Override
	public boolean isTrap() {
		final UpgradeTriggerHandler handler = getTriggerHandler();

		return handler != null && handler.isTrap();
	}

	@Override
	public void setTriggerHandler(UpgradeTriggerHandler triggerHandler) {
		Validate.notNull(triggerHandler, "handler");
		// Only registered handlers are accepted, and the id is copied from the handler so the two
		// stay in step.
		Validate.isTrue(triggerHandler.isRegistered(), "handler is not registered");

		this.triggerHandler = triggerHandler;
		this.triggerHandlerId = triggerHandler.getId();
	}

	@Override
	public void setTriggerHandlerId(String id) {
		Validate.notNull(id, "handlerId");

		// if present already, then fetch it
		final Optional<Registries.RegistryEntry<UpgradeTriggerHandler>> opt = Registries.upgradeTriggers.find(id);

		if (opt.isPresent()) {
			setTriggerHandler(opt.get().get());
		} else {
			// For an unknown id any earlier handler is dropped, so the getter returns null until a
			// registered handler is set.
			this.triggerHandler = null;
			this.triggerHandlerId = id;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean canAfford(Player player) {
		Validate.notNull(player, "player");

		// SANITY CHECKS
		if (priceDropType == null)
			return false;

		// GET THE AMOUNT OF ITEMS THE PLAYER HAS
		if (priceDropType.getCustomHandler() != null) {
			// A custom handler counts the holdings itself; any exception is printed and treated as
			// unable to afford.
			try {
				final int holding = priceDropType.getCustomHandler().getHoldingAmount(player);

				return holding >= getPriceAmount(player);

			} catch (Exception e) {
				e.printStackTrace();

				return false;
			}
		}


		final ItemStack[] allItems = BukkitLookup.getAllItems(player);
		int min = Integer.MAX_VALUE;

		// Every dropping material must be held, and the smallest count decides: holding 5 of one
		// and 3 of another fails against a price of 4. With no materials, min stays
		// Integer.MAX_VALUE and the check passes.
		for (ItemStack material : priceDropType.getDroppingMaterials()) {
			final int hasAmount = BukkitLookup.countSimilar(allItems, material);

			if (hasAmount == 0)
				return false;

			min = Math.min(min, hasAmount);
		}

		return min >= getPriceAmount(player);
	}
}
