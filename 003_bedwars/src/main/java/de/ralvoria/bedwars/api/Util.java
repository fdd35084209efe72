/*
 * Offers static helpers to API users, each one passing its arguments to an internal utility class
 * (ItemUtil, ChatUtil, BedwarsUtil, EntityUtil) or to the sound itself. They cover item stacks,
 * chat text, checks on number and boolean strings, time formatting, permissions and what a player
 * looks at. The class keeps no state, so calls need no set order.
 */
package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.Permission;
import de.ralvoria.bedwars.tools.VarSound;
import de.ralvoria.bedwars.game.IEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.ChatUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Util {
	
	public static ItemStack getItemItemstackByName(final String s){
		return ItemUtil.fromString(s);
	}
	
	public static ItemStack renameItemstack(final ItemStack is, final String name){
		return ItemUtil.withDisplayName(is, name);
	}

	/**
	 * The varargs and List overloads both hand the lore to ItemUtil.setLore and return what it
	 * returns.
	 */
	public static ItemStack setItemstackLore(final ItemStack is, final String... lore){
		return ItemUtil.setLore(is, lore);
	}
	public static ItemStack setItemstackLore(final ItemStack is, final List<String> lore){
		return ItemUtil.setLore(is, lore);
	}
	
	/**
	 * Uses an amount of 1 through the two-argument overload.
	 */
	public static ItemStack getSkullItemstack(final String owner){
		return getSkullItemstack(owner, 1);
	}
	
	public static ItemStack getSkullItemstack(final String owner, final int amount){
		return ItemUtil.createSkull(owner, amount);
	}

	public static String removeChatColor(final String text){
		return ChatUtil.removeChatColor(text);
	}
	
	public static String itemstackToConfigName(final ItemStack is){
		return ItemUtil.toKeyString(is);
	}
	
	public static String getItemstackDisplayName(final ItemStack is){
		return ItemUtil.getDisplayName(is);
	}
	
	public static boolean isInteger(final String s){
		return BedwarsUtil.isInteger(s);
	}
	
	public static boolean isDouble(final String s){
		return BedwarsUtil.isDouble(s);
	}
	
	public static boolean isBoolean(final String s){
		return BedwarsUtil.isBoolean(s);
	}
	
	/**
	 * Formats a count of milliseconds through BedwarsUtil.formatCountingTime; the text format is
	 * decided there.
	 */
	public static String millisToName(final long l){
		return BedwarsUtil.formatCountingTime(l);
	}
	
	/**
	 * One overload takes a raw permission string and the other a Permission value; both are
	 * checked by EntityUtil.
	 */
	public static boolean hasPermission(final CommandSender s, final String perm){
		return EntityUtil.hasPermission(s, perm);
	}
	
	public static boolean hasPermission(final CommandSender s, final Permission perm){
		return EntityUtil.hasPermission(s, perm);
	}
	
	public static void playSound(final Player player, final VarSound sound){
		sound.play(player);
	}
	
	public static String getPlayerDisplayName(final Player p){
		return EntityUtil.getPlayerDisplayName(p);
	}
	
	/**
	 * May return null, as annotated; this overload leaves the range to EntityUtil.
	 */
	@Nullable
	public static Block getLookingBlock(final Player p){
		return EntityUtil.getLookingBlock(p);
	}
	
	@Nullable
	public static Block getLookingBlock(final Player p, int range){
		return EntityUtil.getLookingBlock(p, range);
	}

	/**
	 * Deprecated; builds an entity at the location with IEntity.create and spawns it through
	 * BedwarsUtil.
	 */
	@Deprecated
	public static void summonDealer(final Location location){
		BedwarsUtil.spawnEntity(IEntity.create(location));
	}
}
