package de.ralvoria.bedwars.api;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Describes an item given out in the lobby, holding its slot, stack and commands.
 */
public interface LobbyItem {

	/**
	 * Adds a command to this LobbyItem
	 *
	 * @param command the command
	 */
	void addCommand(final String command);

	/**
	 * Sets the slot of this LobbyItem
	 *
	 * @param slot the slot
	 */
	void setSlot(final int slot);

	/**
	 * Sets the ItemStack of this LobbyItem
	 *
	 * @param is ItemStack
	 */
	void setItemStack(final ItemStack is);

	/**
	 * Returns the slot of this LobbyItem
	 *
	 * @return slot
	 */
	int getSlot();

	/**
	 * Returns the ItemStack of this LobbyItem
	 *
	 * @return ItemStack
	 */
	ItemStack getItemStack();

	/**
	 * Returns all commands of this LobbyItem
	 *
	 * @return list of all commands
	 */
	List<String> getCommands();

	/**
	 * Returns the LobbyItemType
	 *
	 * @return LobbyItemType
	 */
	LobbyItemType getType();
}
