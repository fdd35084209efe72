package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.api.unsafe.TeamWrapper;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public enum Team {
	YELLOW,
	ORANGE,
	RED,
	BLUE,
	LIGHT_BLUE,
	CYAN,
	LIGHT_GREEN,
	GREEN,
	PURPLE,
	PINK,
	WHITE,
	LIGHT_GRAY,
	GRAY,
	BROWN,
	BLACK;

	/**
	 * values() returns a new array on each call. This one is shared, so writes to its elements are
	 * seen by every user.
	 */
	public static final Team[] VALUES = values();

	// set by the plug-in when it starts (colors and name)
	private TeamWrapper wrapper;
	// name and initials given in the teams config; null: the ones of the language file
	private String configName;
	/**
	 * Enum constants exist once per server, so these settings apply to the team in every arena.
	 */
	private String enforcedInitials;

	public net.md_5.bungee.api.ChatColor getBungeeChatColor(){
		// Like every wrapper-backed method, this fails with a NullPointerException until the
		// plug-in has set the wrapper.
		return this.wrapper.getChatColor();
	}

	public void setBungeeChatColor(net.md_5.bungee.api.ChatColor color){
		this.wrapper.setChatColor(color);
	}

	public DyeColor getDyeColor(){
		return this.wrapper.getDyeColor();
	}

	public void setDyeColor(DyeColor color){
		this.wrapper.setDyeColor(color);
	}

	public Color getBukkitColor(){
		return this.wrapper.getBukkitColor();
	}

	public void setBukkitColor(Color color){
		this.wrapper.setBukkitColor(color);
	}

	@Nullable
	public String getConfigName(){
		return this.configName;
	}

	public void setConfigName(@Nullable String name){
		this.configName = name;
	}

	@Nullable
	public String getEnforcedInitials(){
		return this.enforcedInitials;
	}

	public void setEnforcedInitials(@Nullable String initials){
		this.enforcedInitials = initials;
	}

	/**
	 * The initials from the teams config, or else the ones made from the team's name.
	 */
	public String getInitials(){
		// Only null falls back to the wrapper; a configured value wins even when it is empty.
		return this.enforcedInitials != null ? this.enforcedInitials : this.wrapper.getInitials();
	}

	public String getDisplayName(){
		// Passes no sender to the wrapper.
		return getDisplayName(null);
	}

	/**
	 * The name from the teams config, or else the name in the sender's language.
	 */
	public String getDisplayName(@Nullable CommandSender sender){
		return this.configName != null ? this.configName : this.wrapper.getDisplayName(sender);
	}

	public Message getNameAsMessage(){
		return this.wrapper.getNameAsMessage();
	}

	public ItemStack newItemInstance(){
		return newItemInstance(null);
	}

	/**
	 * A new bed item of the team's color, named in the sender's language.
	 */
	public ItemStack newItemInstance(@Nullable CommandSender sender){
		return this.wrapper.newItemInstance(sender);
	}

	/**
	 * Finds a team by its constant name (spaces and underscores are ignored) or by its name in any
	 * stored language; null when none matches.
	 */
	@Nullable
	public static Team getByName(String name){
		// Delegates to the plug-in's API layer.
		return BedwarsAPILayer.INSTANCE.getTeamByName(name);
	}
}
