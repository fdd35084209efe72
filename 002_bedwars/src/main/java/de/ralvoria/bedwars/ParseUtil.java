/*
 * Static helpers used across the plugin, grouped by concern rather than tied together by one flow.
 * They count, give and remove items in inventories, and turn loose config strings into Bukkit
 * enums and values. They convert between § and & color codes, including hex colors. They load,
 * identify and copy worlds, toggle tab-list visibility, and load chunks or teleport entities once
 * a chunk is ready. Many branches test ServerVersion's minor version and pick a reflective or
 * adapter path on newer servers. Shared mutable state is limited to teleportPending and
 * lightGrayDye, and lightGrayDye stays null until initLightGrayDye runs.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemType;
import de.ralvoria.bedwars.api.hook.NicknamingHook;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.com.cryptomorin.xseries.XSound;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Effect;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sittable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.util.Vector;

public class ParseUtil {

	/**
	 * Sums the stack amounts, not the slot count, of every non-null stack the filter accepts. For
	 * example, slots holding 16 and 5 matching items give 21.
	 */
	public static int countMatching(ItemStack[] items, Predicate<ItemStack> filter){
		int count = 0;

		for(final ItemStack item:items){
			if(item != null && filter.test(item))
				count += item.getAmount();
		}

		return count;
	}

	public static int countMaterial(ItemStack[] items, Material mat){
		return countMatching(items, item -> item.getType() == mat);
	}

	public static int countSimilar(ItemStack[] items, ItemStack ref){
		return countMatching(items, item -> ItemUtils.isSimilar(item, ref));
	}

	public static int countSimilar(Player player, ItemStack ref){
		return countSimilar(player.getInventory().getContents(), ref);
	}

	public static int countMaterial(Player player, Material mat){
		return countMaterial(player.getInventory().getContents(), mat);
	}

	/**
	 * Stacks that are empty or AIR are ignored. Only the 36 storage slots are filled, so armor and
	 * any other slots are never touched.
	 */
	public static void giveItems(Player player, ItemStack _item){
		if(_item.getAmount() <= 0 || _item.getType() == Material.AIR)
			return;

		final PlayerInventory inv = player.getInventory();
		final ItemStack[] items = new ItemStack[36];
		int amount = _item.getAmount();

		// find same items in inventory to increase count
		for(int i=0; i < items.length; i++){
			// The slot contents are cached in items so the empty-slot pass below can reuse them.
			// Stacks topped up here are the same objects, so the cache already shows their new
			// amounts.
			final ItemStack item = (items[i] = inv.getItem(i));

			if(_item.isSimilar(item)){
				// Fills a similar stack only up to its own max stack size. For example, with 20 to
				// give and a stack of 50 out of 64, 14 are added and 6 remain.
				final int added = Math.min(amount, item.getMaxStackSize() - item.getAmount());

				if(added > 0){
					item.setAmount(item.getAmount() + added);
					inv.setItem(i, item);

					amount -= added;

					if(amount <= 0)
						return;
				}
			}
		}

		// find an empty slot
		for(int i=0; i < items.length; i++){
			final ItemStack item = items[i];

			if(item == null || item.getType() == Material.AIR){
				// A new stack is capped at the item's max stack size, so a large amount can spread
				// over several empty slots.
				final int added = Math.min(amount, _item.getMaxStackSize());

				items[i] = _item.clone();
				items[i].setAmount(added);

				inv.setItem(i, items[i]);
				amount -= added;

				if(amount <= 0)
					return;
			}
		}

		// drop the rest on the ground
		_item = _item.clone();
		// Anything left after both passes is dropped as one stack at the player's feet, even if it
		// is larger than a normal stack.
		_item.setAmount(amount);

		player.getWorld().dropItem(player.getLocation(), _item);
	}

	/**
	 * Walks every inventory slot in order and clears matching stacks until the remaining amount is
	 * smaller than a stack. That stack keeps the difference, and the method returns true. If the
	 * matches run out first, the stacks already cleared stay cleared and false is returned.
	 */
	public static boolean removeMatching(Player player, Predicate<ItemStack> filter, int amount){
		final PlayerInventory inv = player.getInventory();

		for(int i=0; i < inv.getSize(); i++){
			final ItemStack item = inv.getItem(i);

			if(item != null && filter.test(item)){
				final int curr = item.getAmount();

				if(amount < curr){
					item.setAmount(curr - amount);
					inv.setItem(i, item);
					return true;
				}

				amount -= curr;
				inv.setItem(i, null);
			}
		}

		return false;
	}

	public static boolean removeMaterial(Player player, Material type, int amount){
		return removeMatching(player, item -> item.getType() == type, amount);
	}

	public static boolean removeSimilar(Player player, ItemStack src, int amount){
		return removeMatching(player, item -> ItemUtils.isSimilar(item, src), amount);
	}

	/**
	 * Works like removeMatching but on a plain array, so the caller decides whether and where to
	 * write the changed array back.
	 */
	public static boolean removeSimilar(ItemStack[] items, ItemStack src, int amount){
		for(int i=0; i < items.length; i++){
			final ItemStack item = items[i];

			if(ItemUtils.isSimilar(item, src)){
				final int curr = item.getAmount();

				if(amount < curr){
					item.setAmount(curr - amount);
					items[i] = item;
					return true;
				}

				amount -= curr;
				items[i] = null;
			}
		}

		return false;
	}

	/**
	 * Returns a new array with the inventory contents first and the armor contents after them.
	 */
	public static ItemStack[] getAllItems(final Player player){
		final PlayerInventory inv = player.getInventory();
		final ItemStack[] invContent = inv.getContents(), armorContent = inv.getArmorContents();
		final ItemStack[] items = new ItemStack[invContent.length + armorContent.length];

		System.arraycopy(invContent, 0, items, 0, invContent.length);
		System.arraycopy(armorContent, 0, items, invContent.length, armorContent.length);

		return items;
	}

	public static List<Player> getNearbyPlayers(Location loc, double range){
		return getNearbyPlayers(loc, range, 0);
	}

	/**
	 * Players count only if their distance lies between minDistance and range, both inclusive. The
	 * list capacity is a hint capped at 8.
	 */
	public static List<Player> getNearbyPlayers(final Location loc, final double range, final int minDistance){
		final int onlineCount = Bukkit.getOnlinePlayers().size();

		if(onlineCount == 0)
			return Collections.emptyList();

		final List<Player> players = new ArrayList<>(Math.min(8, onlineCount));

		// On the main thread the world's own player list is read. Off it, every online player is
		// filtered by world instead.
		if(Bukkit.isPrimaryThread()) {
			for(final Player player:loc.getWorld().getPlayers()) {
				final double distance = player.getLocation().distance(loc);

				if(distance <= range && distance >= minDistance)
					players.add(player);
			}
		}else{ // not on the main thread
			for(final Player player:Bukkit.getOnlinePlayers()){
				if(player.getWorld() == loc.getWorld() && player.getLocation().getWorld() == loc.getWorld()){
					final double distance = player.getLocation().distance(loc);

					if(distance <= range && distance >= minDistance)
						players.add(player);
				}
			}
		}

		return players;
	}

	public static Block getTargetBlock(final Player player){
		return getTargetBlock(player, 5);
	}

	public static Block getTargetBlock(final Player player, int range){
		return player.getTargetBlock((Set<Material>) null, range);
	}

	@Nullable
	public static Color parseColor(String hexString) {
		if(!hexString.startsWith("#"))
			hexString = "#" + hexString;

		try{
			return Color.fromRGB(java.awt.Color.decode(hexString).getRGB() & 0x00FFFFFF);
		}catch(Exception e){
			return null;
		}
	}

	public static String colorToHex(final Color color) {
		String hex = Integer.toHexString(color.asRGB() & 0x00FFFFFF);

		// Left-pads to six hex digits. For example, pure green gives "ff00", which becomes
		// "00ff00" and then "#00ff00".
		if(hex.length() < 6)
			hex = "000000".substring(0, 6 - hex.length()) + hex;

		return '#' + hex;
	}

	@Deprecated
	@Nullable
	public static PotionEffectType findPotionEffectType(final String name){
		Validate.notNull(name, "name");

		for(final PotionEffectType type:PotionEffectType.values()){
			if(type == null)
				continue;

			// Accepts, without regard to case, the exact name, a numeric id, the name with
			// underscores removed, or the name with underscores turned into spaces. The first type
			// in values() that matches wins.
			if(
					type.getName().equalsIgnoreCase(name) ||
							(NumberUtil.isInt(name) && type.getId() == Integer.valueOf(name)) ||
							type.getName().replace("_", "").equalsIgnoreCase(name) ||
							type.getName().replace("_", " ").equalsIgnoreCase(name))
				return type;
		}

		return null;
	}

	@Nullable
	public static PotionType findPotionType(String name){
		Validate.notNull(name, "name");

		// A numeric input is matched only against the id of each potion's effect type. Any other
		// input is matched against names.
		final Integer id = NumberUtil.isInt(name) ? Integer.parseInt(name) : null;
		final String originalName = name;

		name = name.replace("_", "");

		// This check runs after underscores are removed and is case-sensitive, so "instant_health"
		// maps here but "Instant_Health" does not.
		if(name.equals("instanthealth"))
			return PotionType.INSTANT_HEAL;

		for(final PotionType type:PotionType.values()){
			if(type == null)
				continue;

			if(id != null){
				if(type.getEffectType() != null && type.getEffectType().getId() == id)
					return type;
			}else if(
					type.name().replace("_", "").equalsIgnoreCase(name) ||
							(type.getEffectType() != null && type.getEffectType().getName().equalsIgnoreCase(name))
			)
				return type;
		}

		// The last fallback uses the untouched input, underscores and all, as an effect name and
		// maps that effect to its potion type.
		final PotionEffectType type = PotionEffectType.getByName(originalName);

		return type != null ? PotionType.getByEffect(type) : null;
	}

	@Nullable
	public static GameMode findGameMode(final String name){
		for(final GameMode mode:GameMode.values()){
			if(mode.name().equalsIgnoreCase(name))
				return mode;
		}

		return null;
	}

	@Nullable
	public static Sound findSound(final String soundName){
		final String name = soundName.toUpperCase();
		// XSound's lookup is tried first. Its result is used only if the running server supports
		// that sound.
		final Optional<XSound> optional = XSound.matchXSound(name);

		if(optional.isPresent() && optional.get().isSupported())
			return optional.get().parseSound();

		// Try find name ending on our own
		for(final Sound sound:Sound.values()){
			// Next, every Sound constant is compared with both sides stripped of underscores, and
			// the input also stripped of dashes and spaces. For example, "block-lava pop" becomes
			// BLOCKLAVAPOP.
			if(sound.name().replace("_", "").equals(name.replace("_", "").replace("-", "").replace(" ", "")))
				return sound;
		}

		// Manually replace known names which XSound fails to link
		switch(name){
			case "ITEM_FIRECHARGE_USE":
				return findSound("GHAST_FIREBALL");

			case "BLOCK_LAVA_EXTINGUISH":
				return findSound("FIZZ");

			case "BLOCK_SLIME_BREAK":
				return findSound("SLIME_WALK2");

			case "BLOCK_NOTE_BELL":
				return findSound("NOTE_PLING");

			case "ENTITY_PLAYER_DEATH":
				return findSound("HURT_FLESH");

			case "ENTITY_ARMORSTAND_BREAK":
			case "ENTITY_ARMOR_STAND_HIT":
				return findSound("HORSE_WOOD");
		}

		return null;
	}

	@Nullable
	public static Enchantment findEnchantment(final String name){
		// The registry lookup by namespaced key only runs on 1.13 and newer, where it returns null
		// for older servers. After it come the EnchantmentType name table and then Bukkit's legacy
		// getByName.
		final Enchantment byKey = lookupRegistryValue(Enchantment.class, "getByKey", name);

		if(byKey != null)
			return byKey;

		final String strippedName = name.replaceFirst("minecraft:", "");
		final EnchantmentType type = EnchantmentType.fromString(strippedName);

		if(type != null)
			return type.toBukkit();

		final Enchantment byName = Enchantment.getByName(strippedName);

		if(byName != null)
			return byName;

		return null;
	}

	public static List<String> getDisplayNames(final Collection<? extends Player> players){
		final List<String> names = new ArrayList<>(players.size());

		for(final Player player:players)
			names.add(getPlayerDisplayName(player));

		return names;
	}

	public static String getPlayerDisplayName(final Player player){
		// The configured mode falls back to AUTO when it is unset.
		switch(Config2.players_public_displayed_name != null ? Config2.players_public_displayed_name : ConfigTypes.PlayersDisplayName.AUTO){
			case DISPLAY_NAME:
				return player.getDisplayName();

			case REAL_NAME:
				return player.getName();

			case AUTO:
				// Only the first registered nickname hook is asked. A null nickname from it falls
				// back to the real name. With no hooks, the loop does nothing and the code falls
				// through to the return below.
				for(final NicknamingHook hook:Registries.nicknamingHookRunnables.getKeys()){
					final String name = hook.getNickname(player);

					return name != null ? name : player.getName();
				}

		}

		return player.getName();
	}


	/**
	 * Widens the search one block at a time until findSafeLocationAt returns a location. That
	 * helper returns the center itself whenever the center is safe, or once 50 spots have been
	 * tried.
	 */
	public static Location findSafeLocation(final Location loc) {
		Location safeSpot = null;
		int offset = 0;

		while((safeSpot = findSafeLocationAt(loc, offset)) == null)
			offset++;

		return safeSpot;
	}

	/**
	 * Offset 0 makes every loop empty and gives null, which triggers the next offset. At offset 1
	 * only x in {-1,0}, z in {-1,0} and y = -1 are tried, because each range stops one short of
	 * +offset and y stops one shorter still.
	 */
	private static Location findSafeLocationAt(final Location center, final int offset) {
		if(isSafeSpot(center))
			return center;

		int tries = 0;

		for(int x = -offset; x < offset; x++) {
			for(int z = -offset; z < offset; z++) {
				for(int y = -offset; y < offset - 1; y++) {
					final Location loc = center.clone().add(x, y, z);

					if(isSafeSpot(loc))
						return loc;
					else if(tries++ == 50)
						return center; // give up and use the center
				}
			}
		}

		return null;
	}

	@Nullable
	public static EntityType findEntityType(String name){
		// Underscores are stripped from the input first, so only the second comparison can match a
		// constant whose name has underscores.
		name = name.replace("_", "");

		for(final EntityType type:EntityType.values()){
			if(type.name().equalsIgnoreCase(name) || type.name().replace("_", "").equalsIgnoreCase(name))
				return type;
		}

		return null;
	}

	@Nullable
	public static Effect findEffect(String name){
		name = name.replace("_", "");

		for(final Effect effect:Effect.values()){
			if(effect.name().equalsIgnoreCase(name) || effect.name().replace("_", "").equalsIgnoreCase(name))
				return effect;
		}

		return null;
	}

	@Nullable
	public static DyeColor findDyeColor(String name) {
		name = name.replace("_", "");
		// A numeric input is compared only with each color's wool data value. Any other input is
		// compared with the name, the name without underscores, and the name with spaces.
		final Integer id = NumberUtil.isInt(name) ? Integer.valueOf(name) : null;

		for(final DyeColor color:DyeColor.values()){
			if(
					(id != null && id == color.getWoolData()) ||
							(id == null && (
									color.name().equalsIgnoreCase(name) ||
									color.name().replace("_", "").equalsIgnoreCase(name) ||
									color.name().replaceAll("_", " ").equalsIgnoreCase(name)
							))
			)
				return color;
		}

		return null;
	}

	@Nullable
	public static ChatColor findChatColor(String name){
		// Goes through the cached chatColors array and accepts the name with or without
		// underscores, ignoring case.
		for(final ChatColor color:chatColors){
			if(color.name().equalsIgnoreCase(name) || color.name().replace("_", "").equalsIgnoreCase(name))
				return color;
		}

		return null;
	}

	public static boolean equipArmor(final Player player, final ItemStack item){
		return equipArmor(player, item, true);
	}

	/**
	 * When strictSlots is true, the matching armor slot is overwritten no matter what it holds.
	 * When it is false, the method refuses with false if that slot is non-null. Items whose type
	 * maps to no armor slot also return false.
	 */
	public static boolean equipArmor(final Player player, final ItemStack item, boolean strictSlots){
		final PlayerInventory inv = player.getInventory();
		final MaterialNames.ArmorSlot slot = ItemType.fromMaterialOrDefault(item.getType(), ItemKind.ITEM, ItemType.AIR).getArmorSlot();

		if(slot == null)
			return false;

		switch(slot){
			case HELMET:
				if(!strictSlots && inv.getHelmet() != null) return false;
				inv.setHelmet(item);
				break;
			case CHESTPLATE:
				if(!strictSlots && inv.getChestplate() != null) return false;
				inv.setChestplate(item);
				break;
			case LEGGINGS:
				if(!strictSlots && inv.getLeggings() != null) return false;
				inv.setLeggings(item);
				break;
			case BOOTS:
				if(!strictSlots && inv.getBoots() != null) return false;
				inv.setBoots(item);
				break;
		}

		return true;
	}

	public static void limitVelocity(final Entity entity, final Vector v){
		// max 4 limit!
		final double limit = 4;

		if(v.getX() > limit)
			v.setX(limit);
		else if(v.getX() < -limit)
			v.setX(-limit);

		if(v.getY() > limit)
			v.setY(limit);
		else if(v.getY() < -limit)
			v.setY(-limit);

		if(v.getZ() > limit)
			v.setZ(limit);
		else if(v.getZ() < -limit)
			v.setZ(-limit);

		entity.setVelocity(v);
	}

	public static boolean canSit(final Entity entity){
		// From minor version 12 on, the Sittable interface decides. Before that, only wolves and
		// ocelots count.
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 12)
			return entity instanceof Sittable;

		else{
			final EntityType type = entity.getType();

			return type == EntityType.WOLF || type == EntityType.OCELOT;
		}
	}

	public static String convertToAmpersandCodes(String text){
		char[] chars = text.toCharArray();

		// The hex-aware path runs only when the API layer exists and TextUtil reports hex support.
		// Otherwise only the classic code letters are converted, in the loop further down.
		if(BedwarsAPILayer.INSTANCE != null && TextUtil.isHexSupported()){
			final StringBuilder hexBuilder = new StringBuilder(7);
			boolean wasHex = false;

			for(int i=0; i < chars.length - 1; i++){
				final char next = chars[i + 1];

				// Converts § codes back to &. A §x followed by six §-prefixed hex digits is
				// collapsed into &#rrggbb, which needs the server's hex support (1.16 or newer).
				if(chars[i] == ChatColor.COLOR_CHAR && "0123456789abcdefklmnorxABCDEF".indexOf(next) > -1){
					chars[i] = '&';
					// The code character is skipped as well, so a "§§" pair cannot make the second
					// § start a code.
					i++;

					if(next == 'x'){
						wasHex = true;
						hexBuilder.setLength(0);
					}else if(wasHex){
						hexBuilder.append(next);

						if(hexBuilder.length() == 6){
							final String hex = '#' + hexBuilder.toString();

							wasHex = false;
							// Example with "§x§a§b§c§d§e§f" at position p: after the sixth digit,
							// i is p+13. Subtracting 6 gives p+7, so the first p chars are kept,
							// "&#abcdef" is inserted, and the copy resumes from p+14. The loop's
							// i++ then lands just after the inserted code.
							i -= 6;
							text = new String(chars, 0, i - 7) + '&' + hex + new String(chars, i + 7, chars.length - i - 7);
							chars = text.toCharArray();
						}
					}
				}else
					wasHex = false;
			}

			return new String(chars);
		}

		for(int i=0; i < chars.length - 1; i++){
			if(
					chars[i] == ChatColor.COLOR_CHAR &&
							"0123456789abcdefklmnor".indexOf(chars[i + 1]) > -1
			){
				chars[i] = '&';
				i++;
			}
		}

		return new String(chars);
	}

	/**
	 * Matches the "&#rrggbb" form that users write in config text.
	 */
	private static final Pattern HEX_CODE_PATTERN = Pattern.compile("&#[a-fA-F0-9]{6}");
	/**
	 * Matches the server's hex form, §x followed by six §-prefixed hex digits.
	 */
	private static final Pattern HEX_SECTION_PATTERN = Pattern.compile(ChatColor.COLOR_CHAR + "x(" + ChatColor.COLOR_CHAR + "[a-fA-F0-9]){6}");
	/**
	 * Matches the formatting codes k, l, m, n, o and r.
	 */
	private static final Pattern FORMAT_CODE_PATTERN = Pattern.compile(ChatColor.COLOR_CHAR + "[k-or]");
	private static final Pattern LEGACY_COLOR_PATTERN = Pattern.compile(ChatColor.COLOR_CHAR + "[a-fA-F0-9]");

	public static String translateHexColors(String message){
		// replace hex code with mc related code if supported
		if(BedwarsAPILayer.INSTANCE != null && TextUtil.isHexSupported()){
			Matcher matcher = HEX_CODE_PATTERN.matcher(message);

			// Without hex support, &#rrggbb stays in the text and only &
			// codes are translated.
			while(matcher.find()){
				final String code = message.substring(matcher.start(), matcher.end());
				final net.md_5.bungee.api.ChatColor color = parseHexChatColor(code.substring(1));

				if(color == null)
					continue;

				// code.substring(1) drops the '&', so the color is parsed from "#rrggbb".
				message = message.replace(code, color.toString());
				matcher = HEX_CODE_PATTERN.matcher(message);
			}
		}

		// The & codes are translated last, so legacy codes work whether or not hex was handled.
		return ChatColor.translateAlternateColorCodes('&', message);
	}

	public static boolean startsWithColorCode(final String message){
		final Matcher hexSectionMatcher = HEX_SECTION_PATTERN.matcher(message);

		return LEGACY_COLOR_PATTERN.matcher(message).lookingAt() || hexSectionMatcher.lookingAt();
	}

	public static String getLastColorCodes(final String message){
		// Any §x hex sequence also holds §-prefixed hex digits that the legacy pattern matches. So
		// whenever a hex section exists, its last digit gives a legacy match ending at the same
		// spot, and the >= below picks the whole hex section.
		final MatchResult sectionHex = findLastMatch(HEX_SECTION_PATTERN, message);
		final MatchResult legacyHex = findLastMatch(LEGACY_COLOR_PATTERN, message);
		String codes = "";

		if(sectionHex != null && legacyHex != null)
			codes = sectionHex.end() >= legacyHex.end() ? sectionHex.group() : legacyHex.group();
		else if(legacyHex != null)
			codes = legacyHex.group();

		// Only formatting codes that come after the last color are appended. For example, "§aHi
		// §lthere" gives "§a" and then "§a§l".
		final String keep = codes.isEmpty() ? message : message.substring(message.lastIndexOf(codes) + codes.length());
		final Matcher m = FORMAT_CODE_PATTERN.matcher(keep);

		while(m.find())
			codes += m.group();

		return codes;
	}

	/**
	 * Returns the final match of the pattern in the text, or null when there is none.
	 */
	private static MatchResult findLastMatch(final Pattern pattern, final String text){
		final Matcher m = pattern.matcher(text);
		MatchResult match = null;

		while(m.find())
			match = m.toMatchResult();

		return match;
	}

	/**
	 * Removes "&#rrggbb" codes without converting them.
	 */
	public static String stripHexColors(String message){
		return HEX_CODE_PATTERN.matcher(message).replaceAll("");
	}

	@Nullable
	private static net.md_5.bungee.api.ChatColor parseHexChatColor(String hexColor){
		// Servers below minor version 16 get null, which makes translateHexColors keep the raw
		// code. ChatColor.of is called through reflection, and any failure also gives null.
		if(ServerVersion.getCurrentHandler().getMinorVersion() < 16)
			return null;
		else {

			try{
				return (net.md_5.bungee.api.ChatColor) net.md_5.bungee.api.ChatColor.class.getMethod("of", String.class).invoke(null, hexColor);
			}catch(Exception e){
				return null;
			}
		}
	}

	/**
	 * The ChatColor.values() array is cached once and shared by findChatColor and fromBungeeColor.
	 */
	public static final ChatColor[] chatColors = ChatColor.values();
	/**
	 * Stays null until initLightGrayDye has run.
	 */
	public static DyeColor lightGrayDye;

	public static void initLightGrayDye(){
		// The same dye constant is named "SILVER" up to minor version 12 and "LIGHT_GRAY" after
		// that.
		lightGrayDye = DyeColor.valueOf(
			ServerVersion.getCurrentHandler().getMinorVersion() <= 12 ? "SILVER" : "LIGHT_GRAY"
		);
	}

	/**
	 * The first ProtocolVersionProvider that knows the player wins; otherwise the server's default adapter is
	 * used.
	 */
	public static ServerVersion getPlayerSettings(Player player) {
		for(ProtocolVersionProvider ph : BedwarsGlobals.hookManager.getProviders(ProtocolVersionProvider.class)){
			ServerVersion protocol = ph.getVersion(player);

			if(protocol != null)
				return protocol;

		}

		return ServerVersion.getCurrentHandler().getDefaultClientVersion();
	}

	@Nullable
	public static World.Environment findEnvironment(final String name){
		for(final World.Environment env:World.Environment.values()){
			if(env.name().equalsIgnoreCase(name))
				return env;
		}

		return null;
	}

	/**
	 * Only loads a world that is not loaded yet and whose folder already exists in the world
	 * container. In every other case it returns false without creating anything. Loading errors
	 * are logged and also give false.
	 */
	public static boolean loadWorld(final WorldCreator creator) {
		try {
			final String name = creator.name();

			// if world is already loaded
			if(Bukkit.getWorld(name) != null)
				return false;

			// if folder doesnt exist, yet
			final File file = new File(Bukkit.getWorldContainer(), name);

			if(!file.exists() || !file.isDirectory())
				return false;

			// load the world
			World world = null;

			try {
				world = Bukkit.createWorld(creator);
			} catch (Exception e) {
				Logger.error("An error occurred while loading the world '" + name + "' " + "(0x2)");
				e.printStackTrace();
			}

			return world != null;

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isMainWorld(final World world) {
		// make a weak check to determine if that world could be the main world
		// ("-weak" because it is hard to accurately verify if that's the real main world or not)
		String name = ServerVersion.getNms().getServerProperty("level-name");

		// "world" is used as the level name when the server property cannot be read.
		if(name == null)
			name = "world";

		final String worldName = world.getName();

		// The nether and end folders count only when the server allows those dimensions.
		return  name.equals(worldName) ||
				(Bukkit.getAllowNether() && worldName.equals(name + "_nether")) ||
				(Bukkit.getAllowEnd() && worldName.equals(name + "_the_end"));
	}

	public static World getMainWorld() {
		// Looks the world up by the raw level-name property, with no default name.
		return Bukkit.getWorld(ServerVersion.getNms().getServerProperty("level-name"));
	}

	public static void resetPlayer(final Player player){
		player.getInventory().setContents(new ItemStack[player.getInventory().getContents().length]);
		player.getInventory().setArmorContents(new ItemStack[player.getInventory().getArmorContents().length]);
		player.setItemOnCursor(null);
		player.setGameMode(GameMode.SURVIVAL);
		// The max health is set before the health, so the health is filled to the new maximum of
		// 20.
		player.setMaxHealth(20);
		player.setHealth(player.getMaxHealth());
		player.setFoodLevel(20);
		player.setLevel(0);
		player.setExp(0);
		player.setFireTicks(0);
		player.setFallDistance(0);
		player.setWalkSpeed(0.2f);
		player.setFlySpeed(0.2f);
		player.setExhaustion(0);
		player.setSaturation(5);
		player.eject();
		player.leaveVehicle();
		player.setVelocity(new Vector());

		// Removes each active effect by its type.
		for(final PotionEffect effect:player.getActivePotionEffects())
			player.removePotionEffect(effect.getType());
	}

	public static boolean isWorldLoaded(final Location loc){
		// Up to minor version 13 this checks by hand that the location's world is one of the
		// loaded worlds. Newer servers call Location.isWorldLoaded through reflection, and any
		// reflection failure gives false.
		if(ServerVersion.getCurrentHandler().getMinorVersion() <= 13)
			return loc.getWorld() != null && Bukkit.getWorlds().contains(loc.getWorld());

		else {

			try{
				return ((Boolean) Location.class.getMethod("isWorldLoaded").invoke(loc)).booleanValue();
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
	}

	public static Player findNearestEnemy(final Arena2 arena, final Player player){
		return findNearestEnemy(arena, player.getLocation(), arena.getPlayerTeam(player));
	}

	/**
	 * An enemy is any arena player whose team object differs from myTeam and who is in the same
	 * world. Because the test uses <=, a later player at an equal distance replaces the earlier
	 * one. Returns null when no enemy qualifies.
	 */
	public static Player findNearestEnemy(final Arena2 arena, final Location loc, final Team myTeam){
		Player target = null;
		double range = Double.MAX_VALUE;

		for(Player enemy:arena.getPlayers()){
			final Team theirTeam = arena.getPlayerTeam(enemy);

			if(theirTeam != myTeam && enemy.getWorld() == loc.getWorld() && enemy.getLocation().distance(loc) <= range){
				target = enemy;
				range = enemy.getLocation().distance(loc);
			}
		}

		return target;
	}

	public static FireworkEffect randomFirework() {
		final Random random = ThreadLocalRandom.current();

		return FireworkEffect.builder()
				.flicker(random.nextBoolean()).with(BedwarsGlobals.randomElementOfArray(FireworkEffect.Type.values()))
				.withColor(Color.fromRGB(random.nextInt(255), random.nextInt(255), random.nextInt(255)))
				.withFade(Color.fromRGB(random.nextInt(255), random.nextInt(255), random.nextInt(255))).withTrail().build();
	}

	/**
	 * Places points evenly on a horizontal circle at the center's Y. For example, radius 2 with 4
	 * points around (0, y, 0) gives roughly (2,0), (0,2), (-2,0) and (0,-2) in x/z. With zero
	 * points the list is empty.
	 */
	public static List<Location> circlePoints(final Location center, final double radius, final int points) {
		final double slice = 2 * Math.PI / points;
		final List<Location> locations = new ArrayList<>();

		for(int i=0; i < points; i++){
			final double angle = slice * i;
			final double newX = center.getX() + (radius * Math.cos(angle));
			final double newZ = center.getZ() + (radius * Math.sin(angle));
			final Location newLoc = new Location(center.getWorld(), newX, center.getY(), newZ);

			locations.add(newLoc);
		}

		return locations;
	}

	/**
	 * A spot counts as safe when the feet and head blocks are transparent and the block below is
	 * solid.
	 */
	private static boolean isSafeSpot(final Location loc) {
		return loc.getBlock().getType().isTransparent() && loc.clone().add(0, 1, 0).getBlock().getType().isTransparent() && loc.clone().add(0, -1, 0).getBlock().getType().isSolid();
	}

	public static Location rotateAround(Location loc, final Location center, final double degrees) {
		// The Y of the passed location is set in place before cloning, so the caller's location
		// changes too.
		loc.setY(center.getY());

		float centerYaw = center.getYaw();
		centerYaw %= 360;
		final double distance = loc.distance(center);
		final double dx = center.getX() - loc.getX(), dy = center.getZ() - loc.getZ();

		// theta is the angle of the x/z vector from loc to center, mirrored into the lower
		// half-turn when dz is negative. The result is loc moved by that vector turned by the
		// given degrees.
		double theta = Math.acos(dx / distance);
		if(dy < 0)
			theta = 2 * Math.PI - theta;

		final double angle = theta + degrees * Math.PI / 180;
		final double x = Math.cos(angle) * distance;
		final double y = Math.sin(angle) * distance;

		// Example: loc (0,0) and center (2,0) give distance 2 and theta 0. With 90 degrees, the
		// offset is (0,2), so the result is (0,2), and its yaw is the center's yaw plus 90, modulo
		// 360.
		loc = loc.clone().add(x, 0, y);
		loc.setYaw((float) ((centerYaw + degrees) % 360));

		return loc;
	}

	public static float toFraction(float percentage) {
		// Clamps the input to [0, 10] and scales it to [0, 1]. For example, 7.5 gives 0.75 and 15
		// gives 1.0.
		if(percentage < 0)
			percentage = 0;
		else if(percentage > 10)
			percentage = 10;

		return percentage / 10;
	}

	public static Color toBukkitColor(final java.awt.Color awtColor) {
		return Color.fromRGB(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue());
	}

	public static void updateTabList(final Player p, final Arena2 arena, final boolean onlyShowOtherPlayers, final boolean show){
		// Nothing is hidden or shown unless at least one of the two tab options is on.
		if(!Config2.tab_removenonplayers && !Config2.tab_removeplayers)
			return;

		for(final Player other:Bukkit.getOnlinePlayers()){
			if(other == p)
				continue;

			final boolean joined = arena.joinedPlayers.containsKey(other);
			final boolean playing = ServiceRegistry.arenaManager.isPlaying(other) || SpectatorManager.isSpectating(other);

			// When show is true, p and the arena's joined players see each other.
			// onlyShowOtherPlayers limits that to p seeing them. The options then hide p from
			// players outside any game, and hide players not joined to this arena from p.
			if(show){
				if(joined){
					p.showPlayer(other);

					if(!onlyShowOtherPlayers)
						other.showPlayer(p);
				}
				if(Config2.tab_removeplayers && !playing)
					other.hidePlayer(p);

				if(Config2.tab_removenonplayers && !joined)
					p.hidePlayer(other);

			}else{
				if(Config2.tab_removenonplayers){
					p.showPlayer(other);

					if(playing)
						other.hidePlayer(p);
				}

				if(Config2.tab_removeplayers){
					if(!playing)
						other.showPlayer(p);

					else
						p.hidePlayer(other);
				}
			}
		}
	}

	public static void refreshTabList(final Player p){
		// Reads the arena players while holding the lock on the shared playerArenas map.
		synchronized(BedwarsGlobals.playerArenas){
			if(Config2.tab_removenonplayers){
				for(final Player other:ServiceRegistry.arenaManager.getPlayersInArenas())
					other.hidePlayer(p);

				for(final Player other:SpectatorManager.getSpectatingPlayers())
					other.hidePlayer(p);
			}

			if(Config2.tab_removeplayers){
				for(final Player other:ServiceRegistry.arenaManager.getPlayersInArenas())
					p.hidePlayer(other);

				for(final Player other:SpectatorManager.getSpectatingPlayers())
					p.hidePlayer(other);
			}
		}
	}

	public static boolean canDestroyBlock(final Material with, final Material block){
		// The whitelist limits breaking only when it is enabled, the block is not whitelisted, and
		// the tool is either the same material or not whitelisted itself. The exceptions below
		// still allow the break in some cases.
		if(Config2.placeableblock_whitelist_enabled && !Config2.placeableblock_whitelist.contains(block) && (with == block || !Config2.placeableblock_whitelist.contains(with))){
			// Materials registered as special items can always be broken.
			if(Registries.itemsByMaterial.containsKey(block))
				return true;

			else if(with == MaterialNames.toBlockMaterial(SpecialItemType.TRAP.getItem().getItemStack().getType())) // trap
				return true;

			else if(Config2.destroyable_fire && with == Material.FIRE) // destroyable fire
				return true;

			else if(with.name().equals("WET_SPONGE")) // absorb water
				return true;

			else if(Config2.giveitems_on_enabled){ // give items
				for(final ItemStack item:Config2.giveitems_on_roundstart){
					if(item.getType() == block)
						return true;
				}

				for(final ItemStack item:Config2.giveitems_on_respawn){
					if(item.getType() == block)
						return true;
				}
			}

			// you don't have permission to destroy that block here
			return false;
		}

		// yea, go ahead and destroy that block
		return true;
	}

	public static boolean isNotBungeeAutoJoin(){
		// True unless auto-join is enabled and its way is KickAction.BungeeCord.
		return !Config2.autojoin_enabled || Config2.autojoin_way != ConfigManager2.KickAction.BungeeCord;
	}

	public static int getMinHeight(final World world) {
		// Before minor version 17 the minimum build height is taken as 0. From 17 on, it is read
		// through the NMS height adapter.
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 17)
			return ((HeightVersionAdapter) ServerVersion.getNms()).getMinHeight(world);
		else
			return 0;

	}

	public static boolean reprioritizeListener(Class<? extends Event> eventClass, Class<? extends Listener> listenerClass, EventPriority priority) {
		try {
			// Every Bukkit event class exposes a static getHandlerList, which is called here
			// through reflection.
			final HandlerList handlerList = (HandlerList) eventClass.getMethod("getHandlerList").invoke(null);
			RegisteredListener reg = null;

			for(final RegisteredListener r:handlerList.getRegisteredListeners()) {
				// Only an exact class match counts, not a subclass. The first matching listener is
				// the one moved.
				if(r.getListener().getClass().equals(listenerClass)) {
					reg = r;
					break;
				}
			}
			if(reg == null)
				return false;

			// The listener is unregistered and then registered again with the same listener,
			// executor, plugin and ignoreCancelled flag. The executor is read from
			// RegisteredListener's private field. Only the priority changes.
			handlerList.unregister(reg);
			handlerList.register(new RegisteredListener(reg.getListener(), (EventExecutor) ReflectionUtil.findField(RegisteredListener.class, "executor").get(reg), priority, reg.getPlugin(), reg.isIgnoringCancelled()));
			return true;

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	@Nullable
	public static EventPriority findEventPriority(final String name){
		for(final EventPriority priority:EventPriority.values()){
			if(priority.name().equalsIgnoreCase(name))
				return priority;
		}

		return null;
	}

	public static boolean hasPlaceholders(final ItemMeta meta){
		if(meta == null)
			return false;

		// Two or more '%' characters are taken to mean a placeholder may be present. For example,
		// "%player_name%" qualifies but "50%" does not.
		if(meta.hasDisplayName() && NumberUtil.countChar(meta.getDisplayName(), '%') >= 2)
			return true;

		if(meta.hasLore()){
			for(final String lore:meta.getLore()){
				if(NumberUtil.countChar(lore, '%') >= 2)
					return true;
			}
		}

		return false;
	}

	public static boolean hasPlaceholders(final ItemStack item){
		return hasPlaceholders(item.getItemMeta());
	}

	/**
	 * Changes the passed meta in place. The lore is copied first, edited line by line, and set
	 * back.
	 */
	public static ItemMeta replacePlaceholders(final ItemMeta meta, final Player player){
		if(meta.hasDisplayName())
			meta.setDisplayName(Helper.get().replacePAPIPlaceholders(meta.getDisplayName(), player));

		if(meta.hasLore()){
			final List<String> lore = new ArrayList<>(meta.getLore());

			for(int i=0; i < lore.size(); i++)
				lore.set(i, Helper.get().replacePAPIPlaceholders(lore.get(i), player));

			meta.setLore(lore);
		}

		return meta;
	}

	public static ItemStack replacePlaceholders(final ItemStack item, final Player player){
		final ItemMeta meta = item.getItemMeta();

		// Items without meta are returned unchanged.
		if(meta == null)
			return item;

		item.setItemMeta(replacePlaceholders(meta, player));
		return item;
	}

	public static void getBlockAsync(final World world, final XYZ pos, final Consumer<Block> callback){
		getBlockAsync(world, pos.getBlockX(), pos.getBlockY(), pos.getBlockZ(), callback);
	}

	public static void getBlockAsync(final World world, final int x, final int y, final int z, final Consumer<Block> callback){
		// x >> 4 gives the chunk coordinate and floorMod gives the block inside it. For example, x
		// = -1 maps to chunk -1, local 15, where a plain % would give -1.
		getChunkAsync(world, x >> 4, z >> 4, chunk -> {
			callback.accept(chunk.getBlock(Math.floorMod(x, 16), y, Math.floorMod(z, 16)));
		});
	}

	public static void getChunkAsync(final World world, final int chunkX, final int chunkZ, final Consumer<Chunk> callback){
		// Chunks load asynchronously only from minor version 14 on, and only when the adapter
		// supports it. Otherwise the chunk is fetched synchronously and the callback runs right
		// away on the calling thread.
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 14 && ServerVersion.getCurrentHandler().isAsyncChunkLoadingSupported())
			ServerVersion.getCurrentHandler().getAsyncChunkLoader().loadChunk(world, chunkX, chunkZ, callback);
		else
			callback.accept(world.getChunkAt(chunkX, chunkZ));

	}

	public static void teleport(final Entity entity, final Location destination){
		// A plain teleport goes through the same pending-chunk path, with a callback that does
		// nothing.
		teleportAsync(entity, destination, () -> {});
	}

	/**
	 * Holds each entity's latest pending destination, keyed by object identity rather than equals.
	 */
	private static Map<Entity, Location> teleportPending = new IdentityHashMap<>();

	public static void teleportAsync(final Entity entity, final Location destination, final Runnable callback){
		// A newer request for the same entity replaces the stored destination. An earlier request
		// whose chunk loads later then fails the remove(entity, destination) check and is dropped,
		// so the latest request wins.
		teleportPending.put(entity, destination);

		getChunkAsync(destination.getWorld(), destination.getBlockX() >> 4, destination.getBlockZ() >> 4, chunk -> {
			if(!teleportPending.remove(entity, destination))
				return;

			// The callback runs before the teleport itself.
			callback.run();
			entity.teleport(destination);
		});
	}

	@Nullable
	public static World findWorldByFile(final File file){
		for(final World world:Bukkit.getWorlds()){
			final File folder = world.getWorldFolder();

			// A file matches a world if it is the world folder itself or any path inside it.
			if(folder.equals(file) || file.toPath().startsWith(folder.toPath()))
				return world;
		}

		return null;
	}

	public static ChatColor fromBungeeColor(final net.md_5.bungee.api.ChatColor c){
		try{
			// Legacy colors are matched by constant name. Hex colors have no such constant and go
			// to the nearest-color search.
			return ChatColor.valueOf(c.name());

		}catch(IllegalArgumentException e){
			try{
				final Method method = net.md_5.bungee.api.ChatColor.class.getMethod("getColor");
				final java.awt.Color awtColor = (java.awt.Color) method.invoke(c);
				ChatColor bestMatch = null;
				int bestOffset = Integer.MAX_VALUE;

				for(final ChatColor checkedColor:chatColors){
					final java.awt.Color checkedAWTColor = (java.awt.Color) method.invoke(checkedColor.asBungee());

					if(checkedAWTColor == null)
						continue;

					// The offset is the Manhattan distance in RGB. For example, (250,80,80)
					// against (255,85,85) gives 5+5+5 = 15. Formatting codes, whose color is null,
					// are skipped.
					final int offset = Math.abs(awtColor.getRed() - checkedAWTColor.getRed()) + Math.abs(awtColor.getGreen() - checkedAWTColor.getGreen()) + Math.abs(awtColor.getBlue() - checkedAWTColor.getBlue());

					if(offset < bestOffset){
						bestOffset = offset;
						bestMatch = checkedColor;
					}
				}

				return bestMatch;
			}catch(Exception ex){
				ex.printStackTrace();
			}

			// WHITE is returned only when the reflective color lookup throws.
			return ChatColor.WHITE;
		}
	}

	public static Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException{
		try{
			// A null result from the plugin manager is turned into an InvalidPluginException.
			final Plugin plugin = Bukkit.getPluginManager().loadPlugin(file);

			if(plugin == null)
				throw new InvalidPluginException("Failed to load plugin due to broken plugin file");

			return plugin;

		}catch(InvalidPluginException e){
			final String msg = e.getMessage();

			// Two specific loader messages get an extra warning with a workaround. The original
			// exception is always rethrown afterwards.
			if(msg != null){
				if(msg.equals("Plugin didn't load any plugin providers?")){
					Logger.warn("THE FOLLOWING ERROR IS NOT CAUSED BY MBEDWARS\n"
							+ "This is due to a bug caused by PaperMC.\nTry to update the latest version. "
							+ "If they haven't fixed it yet or it is not an option, "
							+ "try to move the file \"" + file.getAbsolutePath() + "\" into your plugins folder"
							+ " and restart the server.\nBump https://github.com/PaperMC/Paper/issues/8971 if you want it to be fixed as well.");

				} else if(msg.contains("Unknown/missing dependency plugins:") && msg.contains("MBedwars")) {
					Logger.warn("THE FOLLOWING ERROR IS NOT CAUSED BY MBEDWARS\n"
							+ "This is due to a bug caused by PaperMC.\nTry to update the latest version. "
							+ "If they haven't fixed it yet or it is not an option, "
							+ "try to move the file \"" + file.getAbsolutePath() + "\" into your plugins folder"
							+ " and restart the server.\nSend them this error if you are equally as annoyed as I am.");
				}
			}

			throw e;
		}
	}

	public static void copyBorder(final WorldBorder src, final WorldBorder dest){
		dest.setCenter(src.getCenter());
		dest.setSize(src.getSize());
		dest.setWarningDistance(src.getWarningDistance());
		dest.setWarningTime(src.getWarningTime());
		dest.setDamageAmount(src.getDamageAmount());
		dest.setDamageBuffer(src.getDamageBuffer());
	}

	public static void copyGameRules(final World src, final World dest){
		// Every game rule name from the source is copied as its string value.
		for(final String gamerule:src.getGameRules())
			dest.setGameRuleValue(gamerule, src.getGameRuleValue(gamerule));

	}

	public static void copyWorldSettings(final World src, final World dest){
		copyBorder(src.getWorldBorder(), dest.getWorldBorder());
		copyGameRules(src, dest);

		dest.setDifficulty(src.getDifficulty());
		dest.setTime(src.getTime());
		dest.setFullTime(src.getFullTime());
		dest.setStorm(src.hasStorm());
		dest.setThundering(src.isThundering());
		dest.setWeatherDuration(src.getWeatherDuration());
		dest.setThunderDuration(src.getThunderDuration());
		dest.setPVP(src.getPVP());
		dest.setSpawnFlags(src.getAllowMonsters(), src.getAllowAnimals());
		// The spawn location is copied as whole block coordinates.
		dest.setSpawnLocation(src.getSpawnLocation().getBlockX(), src.getSpawnLocation().getBlockY(), src.getSpawnLocation().getBlockZ());
		dest.setAmbientSpawnLimit(src.getAmbientSpawnLimit());
		dest.setAnimalSpawnLimit(src.getAnimalSpawnLimit());
		dest.setWaterAnimalSpawnLimit(src.getWaterAnimalSpawnLimit());
	}

	@Nullable
	public static <T> T lookupRegistryValue(final Class<T> type, final String methodName, final String path){
		// Before 1.13 there are no namespaced keys, so the method gives null.
		if(ServerVersion.getCurrentHandler().getMinorVersion() < 13)
			return null;

		try{
			// "sharpness" becomes minecraft:sharpness, and "ns:key" keeps its namespace. Only the
			// first two colon-separated parts are used. The named static method must take a
			// NamespacedKey, and any failure is printed and gives null.
			final String[] split = path.split(":");
			final String namespace = split.length == 1 ? "minecraft" : split[0];
			final String key = split[split.length == 1 ? 0 : 1];
			final NamespacedKey namespacedKey = new NamespacedKey(namespace, key);

			return (T) type.getMethod(methodName, NamespacedKey.class).invoke(null, namespacedKey);

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Floors each coordinate in place. For example, (1.7, 64.2, -0.5) becomes (1, 64, -1). Yaw and
	 * pitch are kept.
	 */
	public static Location snapToBlock(Location loc){
		loc.setX(loc.getBlockX());
		loc.setY(loc.getBlockY());
		loc.setZ(loc.getBlockZ());

		return loc;
	}

	public static void playSound(final Location loc, final Sound sound, float volume, float pitch){
		final ServerVersion2 adapter = ServerVersion.getCurrentHandler();

		// From version 19 on, the NMS handler plays the sound with a random seed. Older servers
		// use World.playSound.
		if(adapter.getVersion() >= 19)
			((NmsHandler) adapter.getHandler()).playSound(loc, sound, volume, pitch, ThreadLocalRandom.current().nextLong());
		else
			loc.getWorld().playSound(loc, sound, volume, pitch);
	}
}
