package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionType;
import org.bukkit.util.Vector;

/**
 * Static helpers around players, entities and the texts and names that the configs store for
 * them.
 */
public class EntityUtil {

	// Bukkit refuses velocities with a component above this
	private static final double MAX_VELOCITY = 4D;

	/**
	 * Turns '&' colour codes into the game's codes. Null stays null.
	 */
	@Nullable
	public static String translate(@Nullable String text){
		if(text == null)
			return null;

		return ChatColor.translateAlternateColorCodes('&', text);
	}

	/**
	 * Reverse of translate: the game's colour codes become '&' codes again, so that the text can
	 * be written to a config and translated back on load. Null stays null.
	 */
	@Nullable
	public static String untranslate(@Nullable String text){
		if(text == null)
			return null;

		// Only the colour character is replaced; an '&' already in the text stays as it is, so
		// "&a" typed literally comes back green after translate.
		return text.replace(ChatColor.COLOR_CHAR, '&');
	}

	public static boolean hasPermission(CommandSender sender, String permission){
		// Operators pass every check, even for a permission that is set to false for them.
		return sender.isOp() || sender.hasPermission(permission);
	}

	public static boolean hasPermission(CommandSender sender, Permissions permission){
		return hasPermission(sender, permission.get());
	}

	/**
	 * The names of the players, in the same order.
	 */
	public static List<String> getNames(Collection<? extends Player> players){
		final List<String> names = new ArrayList<>(players.size());

		for(Player player : players)
			names.add(player.getName());

		return names;
	}

	@Nullable
	public static Player getPlayer(UUID uuid){
		return Bukkit.getPlayer(uuid);
	}

	public static String getPlayerDisplayName(Player player){
		return player.getDisplayName();
	}

	public static double getHealth(Player player){
		return player.getHealth();
	}

	/**
	 * Every entity inside the box of the given half sizes around the location.
	 */
	public static Collection<Entity> getNearbyEntities(Location location, double x, double y, double z){
		if(location.getWorld() == null)
			return Collections.emptyList();

		// The sizes are half widths: x = 2 covers a box 4 blocks wide, centred on the location.
		return location.getWorld().getNearbyEntities(location, x, y, z);
	}

	/**
	 * The players of the location's world that are at most radius blocks away.
	 */
	public static List<Player> getNearbyPlayers(Location location, double radius){
		final List<Player> players = new ArrayList<>();

		if(location.getWorld() == null)
			return players;

		// Squared distances skip the square root: radius 5 is compared with 25. All players come
		// from the location's own world, so distanceSquared never compares two worlds.
		final double radiusSquared = radius * radius;

		for(Player player : location.getWorld().getPlayers()){
			if(player.getLocation().distanceSquared(location) <= radiusSquared)
				players.add(player);
		}

		return players;
	}

	/**
	 * Sets the velocity, with each component cut down to what the server accepts.
	 */
	public static void setVelocity(Entity entity, Vector velocity){
		final Vector clamped = new Vector(
				clamp(velocity.getX()),
				clamp(velocity.getY()),
				clamp(velocity.getZ()));

		entity.setVelocity(clamped);
	}

	private static double clamp(double value){
		// Each axis is clamped on its own, so the direction can change: (6, -9, 1) becomes (4, -4,
		// 1).
		return Math.max(-MAX_VELOCITY, Math.min(MAX_VELOCITY, value));
	}

	/**
	 * The block the player looks at within 100 blocks, air is looked through.
	 */
	public static Block getLookingBlock(Player player){
		return getLookingBlock(player, 100);
	}

	public static Block getLookingBlock(Player player, int range){
		// A null set of materials means that only air is looked through.
		return player.getTargetBlock(null, range);
	}

	/**
	 * Removes one item of the material from the player's inventory.
	 */
	public static void removeItems(Player player, Material material){
		removeItems(player, material, 1);
	}

	/**
	 * Removes up to amount items of the material from the player's inventory, first slot first.
	 * Returns how many could not be removed.
	 */
	public static int removeItems(Player player, Material material, int amount){
		final PlayerInventory inv = player.getInventory();

		// The loop stops once amount reaches 0. For example, amount 5 over stacks of 3 and 4
		// empties the first slot, leaves 2 in the second and returns 0.
		for(int slot = 0; slot < inv.getSize() && amount > 0; slot++){
			final ItemStack item = inv.getItem(slot);

			if(item == null || item.getType() != material)
				continue;

			if(item.getAmount() > amount){
				item.setAmount(item.getAmount() - amount);
				inv.setItem(slot, item);
				amount = 0;
			}else{
				amount -= item.getAmount();
				inv.setItem(slot, null);
			}
		}

		// The client is told of the change even when nothing was removed.
		player.updateInventory();

		return amount;
	}

	/**
	 * Removes as many items as the given stack holds from the slot, if the slot holds that item.
	 * Otherwise they are taken from wherever the inventory holds it.
	 */
	public static void removeFromSlot(Player player, ItemStack item, int slot){
		final PlayerInventory inv = player.getInventory();
		final ItemStack current = inv.getItem(slot);
		int amount = item.getAmount();

		// When the slot holds the item, it alone is used: if it holds fewer items than the stack,
		// it is emptied and the rest is not taken from other slots.
		if(current != null && current.isSimilar(item)){
			if(current.getAmount() > amount){
				current.setAmount(current.getAmount() - amount);
				inv.setItem(slot, current);
			}else{
				inv.setItem(slot, null);
			}

			player.updateInventory();
			return;
		}

		// isSimilar compares meta as well as type, so a renamed or enchanted stack of the same
		// material is left alone.
		for(int i = 0; i < inv.getSize() && amount > 0; i++){
			final ItemStack other = inv.getItem(i);

			if(other == null || !other.isSimilar(item))
				continue;

			if(other.getAmount() > amount){
				other.setAmount(other.getAmount() - amount);
				inv.setItem(i, other);
				amount = 0;
			}else{
				amount -= other.getAmount();
				inv.setItem(i, null);
			}
		}

		player.updateInventory();
	}

	/**
	 * The entity type with the given name (its constant or its old name), ignoring case, or null.
	 */
	@Nullable
	public static EntityType getEntityType(String name){
		if(name == null)
			return null;

		// Locale.ENGLISH keeps upper casing independent of the server's locale; "ender dragon" and
		// "ender-dragon" both become ENDER_DRAGON.
		final String upper = name.trim().toUpperCase(Locale.ENGLISH).replace(' ', '_').replace('-', '_');

		for(EntityType type : EntityType.values()){
			if(type.name().equals(upper))
				return type;
		}

		// The untouched trimmed text goes to fromName, which matches the type's old name rather
		// than the constant.
		return EntityType.fromName(name.trim());
	}

	/**
	 * The enchantment with the given name (its old name or its key), or null.
	 */
	@Nullable
	public static Enchantment getEnchantment(String name){
		if(name == null || name.trim().isEmpty())
			return null;

		return Enchantment.getByName(name.trim().toUpperCase(Locale.ENGLISH));
	}

	@Nullable
	public static PotionType potionTypeByName(String name){
		if(name == null)
			return null;

		final String upper = name.trim().toUpperCase(Locale.ENGLISH).replace(' ', '_').replace('-', '_');

		for(PotionType type : PotionType.values()){
			if(type.name().equals(upper))
				return type;
		}

		return null;
	}

	/**
	 * The dye colour with the given name, ignoring case. LIGHT_GRAY and its old name SILVER both
	 * give the light gray of the running server. Unknown names give null.
	 */
	@Nullable
	public static DyeColor parseDyeColor(String name){
		if(name == null)
			return null;

		final String upper = name.trim().toUpperCase(Locale.ENGLISH).replace(' ', '_').replace('-', '_');

		for(DyeColor color : DyeColor.values()){
			if(color.name().equals(upper))
				return color;
		}

		final String other;

		// Only these two names get a second lookup, under the other name, so a config written for
		// either server keeps working.
		switch(upper){
			case "SILVER":
				other = "LIGHT_GRAY";
				break;
			case "LIGHT_GRAY":
				other = "SILVER";
				break;
			default:
				return null;
		}

		for(DyeColor color : DyeColor.values()){
			if(color.name().equals(other))
				return color;
		}

		return null;
	}

	/**
	 * The name of a dye colour with exactly this colour (lower case), otherwise the colour as hex
	 * "#rrggbb". colorByName reads both back.
	 */
	public static String colorToString(Color color){
		for(DyeColor dye : DyeColor.values()){
			// The colours are compared as RGB ints, and the first dye with an equal value wins.
			if(dye.getColor().asRGB() == color.asRGB())
				return dye.name().toLowerCase(Locale.ENGLISH);
		}

		// %06x pads with zeros: pure blue (0, 0, 255) becomes "#0000ff".
		return String.format("#%06x", color.asRGB());
	}

	/**
	 * Reads a colour: a dye colour's name, "#rrggbb" (the # is optional) or "r,g,b". Null if it
	 * is none of these.
	 */
	@Nullable
	public static Color colorByName(String name){
		if(name == null)
			return null;

		final String trimmed = name.trim();
		final DyeColor dye = parseDyeColor(trimmed);

		if(dye != null)
			return dye.getColor();

		// The parts are trimmed, so "255, 0, 10" is read. Values outside 0..255 give null before
		// Color.fromRGB would throw.
		if(trimmed.contains(",")){
			final String[] parts = trimmed.split(",");

			// "1,2" or "1,2,3,4" give null; split also drops trailing empty parts, so "1,2,"
			// counts as two.
			if(parts.length != 3)
				return null;

			try{
				final int r = Integer.parseInt(parts[0].trim());
				final int g = Integer.parseInt(parts[1].trim());
				final int b = Integer.parseInt(parts[2].trim());

				if(r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255)
					return null;

				return Color.fromRGB(r, g, b);
			}catch(NumberFormatException e){
				return null;
			}
		}

		final String hex = trimmed.startsWith("#") ? trimmed.substring(1) : trimmed;

		// Exactly six digits are required, so the short form "#fff" gives null.
		if(hex.length() != 6)
			return null;

		try{
			return Color.fromRGB(Integer.parseInt(hex, 16));
		}catch(NumberFormatException e){
			return null;
		}
	}
}
