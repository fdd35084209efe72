package de.ralvoria.bedwars.api.unsafe;

import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * What a {@link de.ralvoria.bedwars.api.arena.Team} needs from the plug-in: its colors and its
 * name in the language of a receiver.
 */
public interface TeamWrapper {
	
	/**
	 * Chat, dye and Bukkit colors each have their own getter and setter.
	 */
	net.md_5.bungee.api.ChatColor getChatColor();
	
	void setChatColor(net.md_5.bungee.api.ChatColor chatColor);
	
	DyeColor getDyeColor();
	
	void setDyeColor(DyeColor dyeColor);
	
	Color getBukkitColor();
	
	void setBukkitColor(Color bukkitColor);
	
	String getInitials();
	
	String getDisplayName();
	
	/**
	 * The sender may be null, as the annotation allows.
	 */
	String getDisplayName(@Nullable CommandSender sender);
	
	Message getNameAsMessage();
	
	/**
	 * Builds an item for the team, for a sender that may be null.
	 */
	ItemStack newItemInstance(@Nullable CommandSender sender);
}
