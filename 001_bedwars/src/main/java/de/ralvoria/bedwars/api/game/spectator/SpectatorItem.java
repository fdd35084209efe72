/*
 * An item shown to spectators in a slot, with a config name, a list of commands and a
 * SpectatorItemHandler. The handler is set directly or by id. Its isVisible decides whether a
 * spectator sees the item, and its handleUse decides what a use does.
 */
package de.ralvoria.bedwars.api.game.spectator;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public interface SpectatorItem {

	String getName(@Nullable CommandSender sender);

	void setConfigName(String name);

	void setItem(ItemStack is);

	void setHandler(@Nullable SpectatorItemHandler handler);

	void setHandlerId(@Nullable String handlerId);

	List<String> getCommands();

	void addCommand(String cmd);

	boolean removeCommand(String cmd);

	int getSlot();

	ItemStack getItem();

	String getHandlerId();

	SpectatorItemHandler getHandler();

	String getConfigName();
}
