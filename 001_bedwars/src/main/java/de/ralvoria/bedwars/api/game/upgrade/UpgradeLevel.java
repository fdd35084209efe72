/*
 * One level of an Upgrade: icon, price in a DropType, an optional forced slot, duration and
 * amplifier. Its UpgradeTriggerHandler is set directly or by id and acts when the level is bought
 * or, for traps, set off.
 */
package de.ralvoria.bedwars.api.game.upgrade;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.spawner.DropType;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface UpgradeLevel {

	Upgrade getUpgrade();

	int getLevel();

	void setIcon(ItemStack icon);

	void setPriceDropType(DropType dropType);

	/**
	 * The per-player and per-team prices are separate from getRegularPriceAmount.
	 * Upgrade.isPriceAutoScaling is a flag on the upgrade itself.
	 */
	int getPriceAmount(Player player);

	int getPriceAmount(Arena arena, Team team);

	String getTriggerHandlerId();

	UpgradeTriggerHandler getTriggerHandler();

	/**
	 * Trap levels wait in a team's queue as QueuedTrap entries. UpgradeTriggerHandler.isTrap is
	 * the handler-side flag.
	 */
	boolean isTrap();

	void setTriggerHandler(UpgradeTriggerHandler handler);

	void setTriggerHandlerId(String id);

	ItemStack getIcon();

	boolean canAfford(Player player);

	DropType getPriceDropType();

	/**
	 * A boxed Integer, so it can be null.
	 */
	Integer getForceSlot();

	void setForceSlot(Integer slot);

	int getRegularPriceAmount();

	void setRegularPriceAmount(int amount);

	int getDuration();

	void setDuration(int duration);

	double getAmplifier();

	void setAmplifier(double amplifier);
}
