package de.ralvoria.bedwars.api.game.lobby;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * Describes an item given out in the lobby, holding its slot, stack and commands.
 */
public interface LobbyItem {

	String getName(@Nullable CommandSender sender);

	void setConfigName(String name);

	void setHandler(@Nullable LobbyItemHandler handler);

	void setHandlerId(@Nullable String id);

	boolean isCommandsAsConsole();

	boolean removeCommand(String command);

	String getHandlerId();

	LobbyItemHandler getHandler();

	String getConfigName();

	/**
	 * Adds a command to this LobbyItem
	 *
	 * @param command the command
	 */
	void addCommand(final String command);

	/**
	 * Sets the ItemStack of this LobbyItem
	 *
	 * @param is ItemStack
	 */
	void setItem(final ItemStack is);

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
	ItemStack getItem();

	/**
	 * Returns all commands of this LobbyItem
	 *
	 * @return list of all commands
	 */
	List<String> getCommands();
}
