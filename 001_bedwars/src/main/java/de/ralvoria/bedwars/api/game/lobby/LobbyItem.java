package de.ralvoria.bedwars.api.game.lobby;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public interface LobbyItem {

	String getName(@Nullable CommandSender sender);

	void setConfigName(String name);

	void setItem(ItemStack is);

	void setHandler(@Nullable LobbyItemHandler handler);

	void setHandlerId(@Nullable String id);

	List<String> getCommands();

	boolean isCommandsAsConsole();

	void addCommand(String command);

	boolean removeCommand(String command);

	int getSlot();

	ItemStack getItem();

	String getHandlerId();

	LobbyItemHandler getHandler();

	String getConfigName();
}
