/*
 * Static helpers for a Bukkit minigame plugin: moving items into and out of player inventories,
 * resolving config strings to Bukkit enums and registry values, finding players, blocks and safe
 * spots, resetting players, managing tab-list visibility and copying world settings. Most methods
 * are stateless and act directly on the objects passed in, and several of them mutate those
 * arguments in place. The only shared state is the static entity-type fields and the no-limit
 * value, which stay unset until initEntityTypes runs. Version checks through ServerVersion choose
 * between modern registry lookups and legacy name-based fallbacks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemType;
import de.ralvoria.bedwars.api.hook.NicknamingHook;
import de.ralvoria.bedwars.libraries.com.cryptomorin.xseries.XEntityType;
import de.ralvoria.bedwars.libraries.com.cryptomorin.xseries.XSound;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang.mutable.MutableInt;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Effect;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Sittable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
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

public class BukkitLookup {

	/**
	 * Picked by initEntityTypes from the server's minor version: -1 on 21 and later,
	 * Integer.MAX_VALUE on earlier versions.
	 */
	public static int noLimitValue;
	/**
	 * Resolved once by initEntityTypes through getEntityType, so this field and the three below it
	 * are null until that call has run.
	 */
	public static EntityType itemEntityType;
	public static EntityType tntEntityType;
	public static EntityType fireworkEntityType;
	public static EntityType fishingHookEntityType;

	/**
	 * Must run after ServerVersion has a current handler, because both getEntityType and the
	 * no-limit choice query it.
	 */
	public static void initEntityTypes(){
		itemEntityType = BukkitLookup.getEntityType("ITEM");
		tntEntityType = BukkitLookup.getEntityType("TNT");
		fireworkEntityType = BukkitLookup.getEntityType("FIREWORK_ROCKET");
		fishingHookEntityType = BukkitLookup.getEntityType("FISHING_BOBBER");
		noLimitValue = (ServerVersion.getCurrentHandler().getMinorVersion() >= 21 ? -1 : Integer.MAX_VALUE);
	}

	/**
	 * Adds up stack amounts rather than counting slots, and skips null slots, so three matching
	 * stacks of 16 give 48.
	 */
	public static int countMatching(ItemStack[] items, Predicate<ItemStack> matcher){
		int sum = 0;

		for(ItemStack i:items){
			if(i == null || !matcher.test(i))
				continue;

			sum += i.getAmount();
		}

		return sum;
	}

	public static int countMaterial(ItemStack[] items, Material material){
		return countMatching(items, i -> i.getType() == material);
	}

	public static int countSimilar(ItemStack[] items, ItemStack similarItem){
		return countMatching(items, i -> ItemUtils.isSimilar(i, similarItem));
	}

	public static int countItems(Player p, Material material){
		return countMaterial(getAllItems(p), material);
	}

	public static int giveItems(Player p, ItemStack item){
		return giveItems(p, item, true);
	}

	public static int giveItems(Player p, ItemStack item, boolean drop){
		return giveItems(p, item, drop, -1);
	}

	/**
	 * Fills in a fixed order: the preferred slot, then similar partial stacks, then empty slots
	 * among the first 36, then the leftover is dropped or returned. The result is the amount that
	 * could not be placed, which is always 0 when drop is true. For example, 70 arrows with a max
	 * stack of 64 and an empty preferred slot put 64 there and leave 6 for the later passes.
	 */
	public static int giveItems(Player p, ItemStack item, boolean drop, int preferSlot){
		if(item.getAmount() <= 0 || item.getType() == Material.AIR)
			return 0;

		final PlayerInventory inv = p.getInventory();
		// Only the 36 main storage slots are scanned, so armor and any other slots are never
		// filled.
		final ItemStack[] contents = new ItemStack[36];

		int remaining = item.getAmount();

		// prefer slot
		if(preferSlot >= 0){
			final ItemStack slotItem = inv.getItem(preferSlot);

			if(slotItem == null || slotItem.getType() == Material.AIR){ // is slot free?
				// add to slot
				int amount = Math.min(remaining, item.getMaxStackSize());
				ItemStack copy = item.clone();
				copy.setAmount(amount);
				inv.setItem(preferSlot, copy);

				remaining -= amount;

				if(remaining <= 0)
					return 0;
			}else if(item.isSimilar(slotItem)){ // can it be added to the preferred slot?
				// add to the preferred slot
				int added = Math.min(remaining, slotItem.getMaxStackSize() - slotItem.getAmount());

				if(added > 0){
					slotItem.setAmount(slotItem.getAmount() + added);
					inv.setItem(preferSlot, slotItem);

					remaining -= added;

					if(remaining <= 0)
						return 0;
				}
			}
		}

		// try to add the item to existing items
		for(int i = 0; i < contents.length; ++i){
			contents[i] = inv.getItem(i);

			// can the item be added to this item?
			if(item.isSimilar(contents[i])){
				// add as much as possible
				int added = Math.min(remaining, contents[i].getMaxStackSize() - contents[i].getAmount());

				if(added > 0){
					contents[i].setAmount(contents[i].getAmount() + added);
					inv.setItem(i, contents[i]);

					remaining -= added;

					if(remaining <= 0)
						return 0;
				}
			}
		}

		// find a free slot and put the item in
		for(int i = 0; i < contents.length; ++i){
			// A slot that the pass above filled is no longer empty in the cache, so it is not
			// counted twice.
			if(contents[i] == null || contents[i].getType() == Material.AIR){
				// add as much as possible
				int added = Math.min(remaining, item.getMaxStackSize());
				contents[i] = item.clone();
				contents[i].setAmount(added);
				inv.setItem(i, contents[i]);

				remaining -= added;

				if(remaining <= 0)
					return 0;
			}
		}

		// drop if instructed to do so
		if(drop){
			item = item.clone();
			item.setAmount(remaining);

			p.getWorld().dropItem(p.getLocation(), item);
			return 0;
		}

		return remaining;
	}

	/**
	 * Takes from the cursor first, then from the inventory in slot order. It returns the amount
	 * that could not be taken, so 0 means the full request was met. For example, asking for 10
	 * when the cursor holds 4 and slot 0 holds 20 clears the cursor and leaves 14 in slot 0.
	 */
	public static int takeMatchingItems(Player p, Predicate<ItemStack> matcher, int amount){
		final PlayerInventory inv = p.getInventory();

		// to take items from the cursor
		ItemStack cursor = p.getItemOnCursor();

		if(cursor != null && matcher.test(cursor)){
			final int taken = Math.min(amount, cursor.getAmount());

			// Taking the whole cursor stack clears it to null instead of leaving a zero-amount
			// stack behind.
			if(taken >= cursor.getAmount())
				cursor = null;
			else
				cursor.setAmount(cursor.getAmount() - taken);

			p.setItemOnCursor(cursor);
			amount -= taken;

			if(amount == 0)
				return 0;
		}

		// to take items from the inventory
		for(int i = 0; i < inv.getSize(); ++i){
			final ItemStack item = inv.getItem(i);

			// can the item be removed from this item?
			if(item != null && matcher.test(item)){
				int itemAmount = item.getAmount();

				// A partial take ends the search at once. Taking a whole stack empties the slot
				// and moves on with the rest of the amount.
				if(amount < itemAmount){
					item.setAmount(itemAmount - amount);
					inv.setItem(i, item);

					return 0;
				}else{
					amount -= itemAmount;
					inv.setItem(i, null);
				}
			}
		}

		return amount;
	}

	public static int takeMaterial(Player p, Material type, int amount){
		return BukkitLookup.takeMatchingItems(p, (i) -> i.getType() == type, amount);
	}

	public static int takeItems(Player p, ItemStack item, int amount){
		return BukkitLookup.takeMatchingItems(p, (i) -> ItemUtils.isSimilar(i, item), amount);
	}

	/**
	 * Works the same way as takeMatchingItems but only edits the given array. Emptied entries
	 * become null, and the caller must write the array back itself.
	 */
	public static int takeItemsFromContents(ItemStack[] contents, ItemStack item, int amount){
		for(int i = 0; i < contents.length; ++i){
			// can the item be removed from this item?
			final ItemStack cmp = contents[i];

			if(ItemUtils.isSimilar(cmp, item)){
				int itemAmount = cmp.getAmount();

				if(amount < itemAmount){
					cmp.setAmount(itemAmount - amount);
					contents[i] = cmp;
					return 0;
				}else{
					amount -= itemAmount;
					contents[i] = null;
				}
			}
		}

		return amount;
	}

	/**
	 * Simulates placing every item from the iterator without touching the inventory. It returns
	 * false as soon as one item needs more empty slots than are left.
	 */
	public static boolean hasSpaceFor(Player p, Iterator<ItemStack> items){
		final int size = 36;
		final PlayerInventory inv = p.getInventory();

		// cache
		final ItemStack[] cache = new ItemStack[size];
		final MutableInt freeSlots = new MutableInt();
		final MutableInt cachedIdx = new MutableInt(-1);

		// Reads each slot lazily and only once. Empty slots are counted into freeSlots as they are
		// first seen, so the count covers all 36 slots after the first item's scan.
		final Function<Integer, ItemStack> cacheInvItem = (idx) -> {
			if(idx <= cachedIdx.intValue())
				return cache[idx];

			final ItemStack invItem = inv.getItem(idx);

			if(invItem == null || invItem.getType() == Material.AIR)
				freeSlots.increment();

			cachedIdx.setValue(idx);
			cache[idx] = invItem;

			return invItem;
		};

		while(items.hasNext()){
			final ItemStack item = items.next();
			int amount = item.getAmount();

			// fill up similar stacks
			for(int i = 0; i < size; ++i){
				final ItemStack invItem = cacheInvItem.apply(i);

				if(invItem == null)
					continue;

				// item from arg can be added to this item
				if(item.isSimilar(invItem)){
					final int added = Math.min(amount, invItem.getMaxStackSize() - invItem.getAmount());

					if(added > 0)
						amount -= added;
				}
			}

			if(amount > 0){
				// Rounds up to whole stacks. For example, 100 items with a max stack of 64 give
				// ceil(1.5625) = 2 free slots needed.
				final int freeSlotsRequired = (int) Math.ceil(amount / (double) item.getMaxStackSize());

				if(freeSlots.intValue() < freeSlotsRequired)
					return false;

				freeSlots.subtract(freeSlotsRequired);
			}
		}

		return true;
	}

	/**
	 * Joins the inventory contents, the armor on version 8 only, and the cursor stack, which goes
	 * last when it is present. The result is suitable for the count methods above.
	 */
	public static ItemStack[] getAllItems(Player p){
		final PlayerInventory inv = p.getInventory();
		final ItemStack[] inventory = inv.getContents();
		final ItemStack[] armor = (ServerVersion.getCurrentHandler().getMinorVersion() == 8 ? inv.getArmorContents() : null);
		final ItemStack cursor = p.getItemOnCursor();
		int newSize = inventory.length;

		if(armor != null)
			newSize += armor.length;
		if(cursor != null)
			++newSize;

		final ItemStack[] result = new ItemStack[newSize];
		System.arraycopy(inventory, 0, result, 0, inventory.length);

		if(armor != null)
			System.arraycopy(armor, 0, result, inventory.length, armor.length);
		if(cursor != null)
			result[result.length - 1] = cursor;

		return result;
	}

	public static List<Player> getNearbyPlayers(Location loc, double radius){
		return getNearbyPlayers(loc, radius, 0);
	}

	/**
	 * Returns players whose squared distance lies within [radiusExclusive², radius²], which is a
	 * ring. For example, radius 5 and radiusExclusive 2 accept squared distances from 4 to 25.
	 * Comparing squared values avoids a square root.
	 */
	public static List<Player> getNearbyPlayers(Location loc, double radius, double radiusExclusive){
		final int onlinePlayersCount = Bukkit.getOnlinePlayers().size();

		if(onlinePlayersCount == 0)
			return Collections.emptyList();

		final List<Player> result = new ArrayList<>(Math.min(8, onlinePlayersCount));

		final double maxDistanceSquared = radius * radius;
		final double minDistanceSquared = radiusExclusive * radiusExclusive;

		// On the main thread the world's own player list is used. Other threads scan all online
		// players and skip those in another world before measuring, since Location.distanceSquared
		// rejects locations in different worlds.
		if(Bukkit.isPrimaryThread()){
			final List<Player> players = loc.getWorld().getPlayers();

			for(Player p:players){
				final double distanceSquared = p.getLocation().distanceSquared(loc);

				if(distanceSquared <= maxDistanceSquared && distanceSquared >= minDistanceSquared)
					result.add(p);
			}
		}else{ // fallback if called from different thread
			final Collection<? extends Player> players = Bukkit.getOnlinePlayers();

			for(Player p:players){
				final Location location = p.getLocation();

				if(location.getWorld() != loc.getWorld())
					continue;

				final double distanceSquared = location.distanceSquared(loc);

				if(distanceSquared <= maxDistanceSquared && distanceSquared >= minDistanceSquared)
					result.add(p);
			}
		}

		return result;
	}

	@Nullable
	public static Block getTargetBlock(Player p){
		return getTargetBlockWithin(p, 5);
	}

	@Nullable
	public static Block getTargetBlockWithin(Player p, int maxDistance){
		final Block b = p.getTargetBlock((Set<Material>) null, maxDistance);

		if(b.isEmpty())
			return null;
		else
			return b;
	}

	@Nullable
	public static Pair<BlockFace, Vector> getClosestBlockFace(Player p, Block b){
		final Location eyeLoc = p.getEyeLocation();
		final Vector start = eyeLoc.toVector();
		final Vector direction = eyeLoc.getDirection().normalize();
		final BlockFace[] faces = new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

		BlockFace closestFace = null;

		double closestDistance = Double.MAX_VALUE;
		Vector closestIntersection = null;

		for(BlockFace face:faces){
			final Vector faceVector = new Vector(face.getModX(), face.getModY(), face.getModZ());

			// A zero dot product would divide by zero in the distance formula below.
			if(faceVector.dot(direction) == 0) // view direction is parallel to this face
				continue;

			final Vector faceCenter = new Vector(
					b.getX() + 0.5 + face.getModX() * 0.5,
					b.getY() + 0.5 + face.getModY() * 0.5,
					b.getZ() + 0.5 + face.getModZ() * 0.5);

			// Ray-plane parameter t = (n·c − n·s) / (n·d). For example, with the block at 0,0,0
			// and the eye at (0.5,3,0.5) looking straight down, UP gives (1−3)/−1 = 2 and DOWN
			// gives (0+3)/1 = 3, so UP wins.
			final double distance = (faceVector.dot(faceCenter) - faceVector.dot(start)) / faceVector.dot(direction);
			final Vector intersection = start.clone().add(direction.clone().multiply(distance));

			// Only the two axes lying in the face plane can differ from the center. Any offset
			// beyond half a block means the ray misses this face.
			if(Math.abs(intersection.getX() - faceCenter.getX()) > 0.5)
				continue;
			if(Math.abs(intersection.getY() - faceCenter.getY()) > 0.5)
				continue;
			if(Math.abs(intersection.getZ() - faceCenter.getZ()) > 0.5)
				continue;

			if(distance > closestDistance)
				continue;

			closestDistance = distance;
			closestFace = face;
			closestIntersection = intersection;
		}

		if(closestFace == null)
			return null;

		return new Pair<>(closestFace, closestIntersection);
	}

	/**
	 * Normalizes the input by removing underscores, hyphens and whitespace and then uppercasing
	 * it. The option ids only lose their underscores and are not uppercased, so toId must already
	 * return uppercase. For example, "instant-damage" becomes INSTANTDAMAGE and matches
	 * INSTANT_DAMAGE. The first match in array order wins, and null means no match.
	 */
	static <T> T findByName(String name, T[] options, Function<T, String> toId){
		final String id = name.replaceAll("[_-]|\\s+", "").toUpperCase(Locale.ENGLISH);

		for(T t:options){
			if(t == null)
				continue;

			final String opId = toId.apply(t).replace("_", "");

			if(opId.equals(id))
				return t;
		}

		return null;
	}

	@Deprecated
	@Nullable
	public static PotionEffectType getPotionEffectType(String name){
		Validate.notNull(name, "name");

		// try by id
		if(NumberFormatter.isInt(name)){
			final int searchedId = Integer.parseInt(name);

			for(PotionEffectType potionEffectType:PotionEffectType.values()){
				if(potionEffectType != null && potionEffectType.getId() == searchedId)
					return potionEffectType;
			}
		}

		// find by name
		final PotionEffectType type = findByName(name, PotionEffectType.values(), effect -> effect.getName().toUpperCase(Locale.ENGLISH));

		if(type != null)
			return type;

		return null;
	}

	@Nullable
	public static PotionType getPotionType(String name){
		Validate.notNull(name, "name");

		// try by id
		if(NumberFormatter.isInt(name)){
			final int searchedId = Integer.parseInt(name);

			for(PotionType potionType:PotionType.values()){
				if(potionType != null
						&& potionType.getEffectType() != null
						&& potionType.getEffectType().getId() == searchedId)
					return potionType;
			}
		}

		// find by name
		final PotionType type = findByName(name, PotionType.values(), Enum::name);

		if(type != null)
			return type;

		// special case for instant heal potions
		if(name.replace("_", "").equalsIgnoreCase("instanthealth"))
			return PotionType.INSTANT_HEAL;

		// find by effect
		final PotionEffectType effectType = getPotionEffectType(name);

		if(effectType != null){
			return PotionType.getByEffect(effectType);
		}

		return null;
	}

	@Nullable
	public static GameMode getGameMode(String name){
		return findByName(name, GameMode.values(), Enum::name);
	}

	@Nullable
	public static Sound getSound(String name){
		name = name.toUpperCase(Locale.ENGLISH);

		// check xsounds
		final Optional<XSound> xSoundOpt = XSound.of(name);

		if(xSoundOpt.isPresent() && xSoundOpt.get().isSupported())
			return xSoundOpt.get().get();

		// check for mc sound names
		final Sound sound = findByName(name, Sound.values(), Enum::name);

		if(sound != null)
			return sound;

		// check for removed sounds
		switch(name){
			case "ITEM_FIRECHARGE_USE":
				return BukkitLookup.getSound("GHAST_FIREBALL");
			case "BLOCK_LAVA_EXTINGUISH":
				return BukkitLookup.getSound("FIZZ");
			case "BLOCK_SLIME_BREAK":
				return BukkitLookup.getSound("SLIME_WALK2");
			case "BLOCK_NOTE_BELL":
				return BukkitLookup.getSound("NOTE_PLING");
			case "ENTITY_PLAYER_DEATH":
				return BukkitLookup.getSound("HURT_FLESH");
			case "ENTITY_ARMOR_STAND_HIT":
				return BukkitLookup.getSound("HORSE_WOOD");
			case "ENTITY_ARMORSTAND_BREAK":
			case "ENTITY_ARMOR_STAND_BREAK":
				return BukkitLookup.getSound("ZOMBIE_WOOD");
			case "ENTITY_DRAGON_FIREBALL_EXPLODE":
				return BukkitLookup.getSound("EXPLODE");
		}

		return null;
	}

	@Nullable
	public static Enchantment getEnchantment(String name){
		// try by key first
		final Enchantment byKey = BukkitLookup.getRegistryValue(Enchantment.class, "getByKey", name);

		if(byKey != null)
			return byKey;

		// replaceFirst takes a regex, and this pattern has no special characters, so it removes
		// only the first literal occurrence.
		final String nameWithoutPrefix = name.replaceFirst("minecraft:", "");

		// try using mappings
		final EnchantmentMapping mapping = EnchantmentMapping.parse(nameWithoutPrefix);

		if(mapping != null)
			return mapping.getBukkitEnchantment();

		// fallback: try finding by legacy name
		@SuppressWarnings("deprecation")
		final Enchantment byName = Enchantment.getByName(nameWithoutPrefix);

		if(byName != null)
			return byName;

		return null;
	}

	@Nullable
	public static EntityType getEntityType(String name){
		// attempt to find by key (e.g. minecraft:zombie)
		if(ServerVersion.getCurrentHandler().isAtLeast(ServerVersion.R1_14)){
			final String[] split = name.toLowerCase(Locale.ENGLISH).split(":");

			if(split.length <= 2){
				final NamespacedKey key = new NamespacedKey(split.length == 1 ? "minecraft" : split[0], split[split.length - 1]);
				final EntityType type = Registry.ENTITY_TYPE.get(key);

				if(type != null)
					return type;
			}
		}

		// find using XEntityType
		final Optional<XEntityType> typeOpt = XEntityType.of(name);
		if(typeOpt.isPresent())
			return typeOpt.get().get();

		// find by name
		final EntityType type = findByName(name, EntityType.values(), Enum::name);

		if(type != null)
			return type;

		return null;
	}

	@Nullable
	public static Effect getEffect(String name){
		return findByName(name, Effect.values(), Enum::name);
	}

	@Nullable
	public static World.Environment getEnvironment(String name){
		return findByName(name, World.Environment.values(), Enum::name);
	}

	@Nullable
	public static EventPriority getEventPriority(String name){
		return findByName(name, EventPriority.values(), Enum::name);
	}

	@Nullable
	public static Player getPlayerByName(String name){
		// lookup for exact match
		final Player exactMatch = Bukkit.getPlayerExact(name);

		if(exactMatch != null)
			return exactMatch;
		if(Registries.nicknamingHookRunnables.isEmpty())
			return null;

		// search for case-insensitive player that is nicknamed (if a nicknaming plugin is enabled)
		final String search = name.toLowerCase(Locale.ENGLISH);

		return Bukkit.getOnlinePlayers().stream()
				.filter(p -> search.equals(BukkitLookup.getRealName(p).toLowerCase(Locale.ENGLISH)))
				.findAny()
				.orElse(null);
	}

	/* gets the real name of the player if they are nicknamed or not */
	public static String getRealName(Player p){
		for(NicknamingHook hook:Registries.nicknamingHookRunnables.getKeys()){
			final String realName = hook.getRealName(p);

			if(realName != null)
				return realName;
		}

		return p.getName();
	}

	public static String getPlayerDisplayName(Player p){
		// A null config value is treated as AUTO.
		switch(Config2.players_public_displayed_name != null ? Config2.players_public_displayed_name : ConfigTypes.PlayersDisplayName.AUTO){
			case DISPLAY_NAME:
				return p.getDisplayName();
			case AUTO:
				// With no nicknaming hooks the loop body never runs, and control falls through
				// into REAL_NAME.
				for(NicknamingHook hook:Registries.nicknamingHookRunnables.getKeys()){
					final String nickname = hook.getNickname(p);

					if(nickname != null)
						return nickname;
					else
						return p.getName();
				}

			case REAL_NAME:
			default:
				return p.getName();
		}
	}

	/**
	 * Widens the search radius until findSafeLocation returns something other than null. Radius 0
	 * checks only loc itself, because its cube loops are empty.
	 */
	public static Location getSafeLocation(Location loc){
		Location ret = null;
		int radius = 0;

		while((ret = findSafeLocation(loc, radius)) == null){
			++radius;
		}

		return ret;
	}

	/**
	 * Scans a cube of offsets from -radius to radius-1 on x and z, and from -radius to radius-2 on
	 * y. Once the attempt counter passes 50, it returns the original loc, which ends the widening
	 * loop in getSafeLocation.
	 */
	private static Location findSafeLocation(Location loc, int radius){
		if(isSafeLocation(loc))
			return loc;

		int attempts = 0;

		for(int i = -radius; i < radius; ++i){
			for(int k = -radius; k < radius; ++k){
				for(int s = -radius; s < radius - 1; ++s){
					final Location newLoc = loc.clone().add(i, s, k);

					if(isSafeLocation(newLoc))
						return newLoc;

					if(attempts++ == 50)
						return loc;
				}
			}
		}

		return null;
	}

	public static boolean equipArmor(Player p, ItemStack armor){
		return equipArmorPiece(p.getInventory(), armor, true);
	}

	public static boolean equipArmor(Player p, ItemStack armor, boolean force){
		return equipArmorPiece(p.getInventory(), armor, force);
	}

	/**
	 * The slot comes from the material mapping, which falls back to AIR for unknown materials, and
	 * a null slot returns false. When force is false, an occupied slot (any non-null item) makes
	 * the method return false without changing anything.
	 */
	public static boolean equipArmorPiece(PlayerInventory inv, ItemStack piece, boolean force){
		final MaterialUtil.ArmorSlot slot = MaterialMapping.findByMaterial(piece.getType(), ItemKind.ITEM, MaterialMapping.AIR).getArmorSlot();

		// invalid item
		if(slot == null)
			return false;

		switch(slot){
			case HELMET:
				if(!force && inv.getHelmet() != null)
					return false;

				inv.setHelmet(piece);
				break;

			case CHESTPLATE:
				if(!force && inv.getChestplate() != null)
					return false;

				inv.setChestplate(piece);
				break;

			case LEGGINGS:
				if(!force && inv.getLeggings() != null)
					return false;

				inv.setLeggings(piece);
				break;

			case BOOTS:
				if(!force && inv.getBoots() != null)
					return false;

				inv.setBoots(piece);
				break;

			default:
		}

		return true;
	}

	/**
	 * Clamps each component to the range -4 to 4 and mutates the passed vector. For example,
	 * (6,-1,-9) becomes (4,-1,-4).
	 */
	public static void setClampedVelocity(Entity e, Vector v){
		final double maxVelocity = 4;

		if(v.getX() > maxVelocity)
			v.setX(maxVelocity);
		else if(v.getX() < -maxVelocity)
			v.setX(-maxVelocity);

		if(v.getY() > maxVelocity)
			v.setY(maxVelocity);
		else if(v.getY() < -maxVelocity)
			v.setY(-maxVelocity);

		if(v.getZ() > maxVelocity)
			v.setZ(maxVelocity);
		else if(v.getZ() < -maxVelocity)
			v.setZ(-maxVelocity);

		e.setVelocity(v);
	}

	public static boolean canSit(Entity e){
		// Sittable only exists from version 12 on. Older servers fall back to a fixed check for
		// wolves and ocelots.
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 12)
			return e instanceof Sittable;
		else{
			final EntityType type = e.getType();

			return (type == EntityType.WOLF || type == EntityType.OCELOT);
		}
	}

	/**
	 * The first registered provider that knows the player's version wins. Otherwise the handler's
	 * default client version is returned.
	 */
	public static ServerVersion getClientVersion(Player p){
		for(ProtocolVersionProvider provider:ServiceRegistry.hookManager.getProviders(ProtocolVersionProvider.class)){
			final ServerVersion version = provider.getVersion(p);

			if(version != null)
				return version;
		}

		return ServerVersion.getCurrentHandler().getDefaultClientVersion();
	}

	/**
	 * Returns false if a world with this name is already loaded, if no matching folder exists in
	 * the world container, or if creation returns null or throws. Exceptions are printed and not
	 * rethrown.
	 */
	public static boolean loadWorld(WorldCreator wc){
		try{
			// don't allow already loaded maps to be loaded again
			final String name = wc.name();

			if(Bukkit.getWorld(name) != null)
				return false;

			// check if world folder exists
			final File worldFolder = new File(Bukkit.getWorldContainer(), name);

			if(!worldFolder.exists() || !worldFolder.isDirectory())
				return false;

			// load map
			World w = null;

			try{
				w = Bukkit.createWorld(wc);
			}catch(Exception e){
				Logger.error("An error occurred while loading the world '" + name + "' (0x2)");
				e.printStackTrace();
			}

			return w != null;
		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The main world name comes from the level-name server property, defaulting to "world". Its
	 * nether and end folders count only while those dimensions are allowed; for example,
	 * level-name "lobby" also matches "lobby_nether" when the nether is on.
	 */
	public static boolean isMainWorld(World w){
		String mainWorldName = ServerVersion.getNms().getServerProperty("level-name");

		if(mainWorldName == null)
			mainWorldName = "world";

		final String name = w.getName();

		return name.equals(mainWorldName)
				|| (Bukkit.getAllowNether() && name.equals(mainWorldName + "_nether"))
				|| (Bukkit.getAllowEnd() && name.equals(mainWorldName + "_the_end"));
	}

	public static World getMainWorld(){
		return Bukkit.getWorld(ServerVersion.getNms().getServerProperty("level-name"));
	}

	/**
	 * Clears the inventory, armor and cursor, then restores default survival stats, movement,
	 * vehicle state and potion effects.
	 */
	public static void resetPlayer(Player p){
		// inventory
		final PlayerInventory inv = p.getInventory();

		inv.setContents(new ItemStack[inv.getSize()]);
		inv.setArmorContents(new ItemStack[4]);
		p.setItemOnCursor(null);

		// stats
		p.setGameMode(GameMode.SURVIVAL);

		// The maximum health is set before the health so that the health is filled to the new
		// maximum.
		p.setMaxHealth(20);
		p.setHealth(p.getMaxHealth());

		p.setFoodLevel(20);

		p.setLevel(0);
		p.setExp(0);

		p.setFireTicks(0);

		p.setFallDistance(0);

		p.setWalkSpeed(0.2f);
		p.setFlySpeed(0.2f);

		p.setExhaustion(0);
		p.setSaturation(5f);

		// remove any passengers and sitting
		p.eject();
		p.leaveVehicle();

		// reset velocity
		p.setVelocity(new Vector());

		// remove potion effects
		final Collection<? extends PotionEffect> activePotionEffects = p.getActivePotionEffects();

		for(PotionEffect effect:activePotionEffects){
			p.removePotionEffect(effect.getType());
		}
	}

	public static boolean isWorldLoaded(World world){
		// An unloaded world is no longer returned by its UID lookup, so equals fails and the world
		// counts as not loaded.
		return world.equals(Bukkit.getWorld(world.getUID()));
	}

	public static boolean hasValidWorld(Location loc){
		return loc.getWorld() != null && isWorldLoaded(loc.getWorld());
	}

	@Nullable
	public static Player getNearestEnemy(Arena2 arena, Player source){
		return getNearestEnemy(arena, source.getLocation(), arena.getPlayersHandler().getPlayerTeam(source));
	}

	@Nullable
	public static Player getNearestEnemy(Arena2 arena, Location location, Team sourceTeam){
		return arena.getPlayersHandler()
				.getRecords()
				.stream()
				.filter(r -> r.getTeam() != sourceTeam)
				.map(ArenaPlayersHandler.PlayerRecord::getPlayer)
				.filter(p -> p.getWorld() == location.getWorld())
				.min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(location)))
				.orElse(null);
	}

	/**
	 * nextInt(255) gives channel values from 0 to 254. The trail is always on, while flicker and
	 * the effect type are random.
	 */
	public static FireworkEffect createRandomFirework(){
		final Random r = ThreadLocalRandom.current();

		return FireworkEffect.builder()
				.flicker(r.nextBoolean())
				.with(ConfigUtil.randomArrayElement(FireworkEffect.Type.values()))
				.withColor(Color.fromRGB(
						r.nextInt(255),
						r.nextInt(255),
						r.nextInt(255)))
				.withFade(Color.fromRGB(
						r.nextInt(255),
						r.nextInt(255),
						r.nextInt(255)))
				.withTrail()
				.build();
	}

	/**
	 * Spaces amount points evenly on a horizontal circle, all at the center's height. For example,
	 * amount 4 gives angles 0, π/2, π and 3π/2. An amount of 0 yields an empty list, because the
	 * loop never runs.
	 */
	public static List<Location> getCircleLocations(Location center, double r, int amount){
		final double increment = (2 * Math.PI) / amount; // the angle between each spawning location
		final List<Location> locations = new ArrayList<>();

		for(int i = 0; i < amount; i++){
			double angle = i * increment;
			double x = center.getX() + (r * Math.cos(angle));
			double z = center.getZ() + (r * Math.sin(angle));

			locations.add(new Location(center.getWorld(), x, center.getY(), z));
		}

		return locations;
	}

	// helpers

	@SuppressWarnings("deprecation")
	private static boolean isSafeLocation(Location loc){
		// Safe means the feet block and the head block are both see-through and the block below is
		// solid.
		return (loc.getBlock().getType().isTransparent()
				&& loc.clone().add(0, 1, 0).getBlock().getType().isTransparent()
				&& loc.clone().add(0, -1, 0).getBlock().getType().isSolid());
	}

	/**
	 * Updates tab-list visibility between ply and every other online player, depending on whether
	 * each one is playing in this arena, spectating it, or in no arena and not spectating at all.
	 * Nothing happens unless at least one of the two tab options is on.
	 */
	public static void updateTabList(Player ply, Arena2 arena, boolean removeOnlyNonArenaPlayers, boolean isInArena){
		if(!Config2.tab_removenonplayers && !Config2.tab_removeplayers)
			return;

		for(Player all:Bukkit.getOnlinePlayers()){
			if(all == ply)
				continue;

			final boolean allIsPlaying = arena.getPlayersHandler().containsPlayer(all);
			final boolean allIsSpectating = arena.getSpectators().contains(all);
			final boolean allIsAway = !ServiceRegistry.arenaManager.isPlaying(all) && !SpectatorManager.isSpectating(all);

			// Inside the arena, arena players and spectators are shown first. The hide calls that
			// follow can override those shows for the same pair, because they run afterwards.
			if(isInArena){
				if(allIsPlaying || allIsSpectating){
					if(allIsPlaying)
						ServerVersion.getNms().showPlayerTo(ply, all);

					if(!removeOnlyNonArenaPlayers)
						ServerVersion.getNms().showPlayerTo(all, ply);
				}

				if(Config2.tab_removeplayers && (removeOnlyNonArenaPlayers || !allIsPlaying && !allIsSpectating))
					ServerVersion.getNms().hidePlayerFrom(all, ply);

				if(Config2.tab_removenonplayers && !allIsPlaying)
					ServerVersion.getNms().hidePlayerFrom(ply, all);
			}else{
				if(Config2.tab_removenonplayers){
					ServerVersion.getNms().showPlayerTo(ply, all);

					if(!allIsAway)
						ServerVersion.getNms().hidePlayerFrom(all, ply);
				}

				if(Config2.tab_removeplayers){
					if(allIsAway)
						ServerVersion.getNms().showPlayerTo(all, ply);
					else
						ServerVersion.getNms().hidePlayerFrom(ply, all);
				}
			}
		}
	}

	/**
	 * Hides ply from, or hides from ply, every player who is in an arena or spectating, depending
	 * on which tab option is on.
	 */
	public static void refreshTabList(Player ply){
		if(Config2.tab_removenonplayers){
			for(Player all:ServiceRegistry.arenaManager.getPlayersInArenas())
				ServerVersion.getNms().hidePlayerFrom(all, ply);

			for(Player all:SpectatorManager.getSpectatingPlayers())
				ServerVersion.getNms().hidePlayerFrom(all, ply);
		}

		if(Config2.tab_removeplayers){
			for(Player all:ServiceRegistry.arenaManager.getPlayersInArenas())
				ServerVersion.getNms().hidePlayerFrom(ply, all);

			for(Player all:SpectatorManager.getSpectatingPlayers())
				ServerVersion.getNms().hidePlayerFrom(ply, all);
		}
	}

	/**
	 * The checks run in order, and the first one that allows placement returns true. Placement is
	 * refused only when every rule fails.
	 */
	public static boolean canPlaceBlock(Material surfaceMaterial, Material placingMaterial){
		// if the whitelist is off, you can place any block
		if(!Config2.placeableblock_whitelist_enabled)
			return true;
		// if the block you're placing is whitelisted, it should be allowed
		if(Config2.placeableblock_whitelist.contains(placingMaterial))
			return true;
		// if the block is the same as the surface, skip checking
		// whether or not the surface is whitelisted.
		if(surfaceMaterial != placingMaterial){
			// if the surface is whitelisted, then it should be allowed too
			if(Config2.placeableblock_whitelist.contains(surfaceMaterial))
				return true;
		}
		// allow registered item materials
		if(Registries.itemsByMaterial.containsKey(placingMaterial))
			return true;
		// allow to place on trap blocks
		if(surfaceMaterial == MaterialUtil.toBlockMaterial(SpecialItemType.TRAP.getItem().getItemStack().getType()))
			return true;
		// allow placing blocks on fire if enabled
		if(Config2.destroyable_fire && surfaceMaterial == Material.FIRE)
			return true;
		// allow to build on wet sponge
		if(surfaceMaterial.name().equals("WET_SPONGE"))
			return true;
		// allow users to build with all materials they get as items
		if(Config2.giveitems_on_enabled){
			for(ItemStack item:Config2.giveitems_on_roundstart){
				if(item.getType() == placingMaterial)
					return true;
			}

			for(ItemStack item:Config2.giveitems_on_respawn){
				if(item.getType() == placingMaterial)
					return true;
			}
		}

		return false;
	}

	public static boolean usesBungeeAutojoin(){
		// True when autojoin is disabled or its kick action is anything other than BungeeCord.
		return !Config2.autojoin_enabled
				|| Config2.autojoin_way != ConfigManager2.KickAction.BungeeCord;
	}

	/**
	 * Before version 17 the world height range is fixed at 0 to 255. Later versions ask the NMS
	 * adapter for the per-world limits.
	 */
	public static int getMinHeight(World world){
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 17)
			return ((HeightVersionAdapter) ServerVersion.getNms()).getMinHeight(world);
		else
			return 0;
	}

	public static int getMaxHeight(World world){
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 17)
			return ((HeightVersionAdapter) ServerVersion.getNms()).getMaxHeight(world);
		else
			return 255;
	}

	/**
	 * Replaces the first registered listener whose class is exactly listenerClass, so subclasses
	 * do not match. The replacement keeps the same listener, executor, plugin and ignore-cancelled
	 * flag but uses the new priority. Any failure, including a missing getHandlerList method, is
	 * printed and returns false.
	 */
	public static boolean changeListenerPriority(Class<? extends Event> eventClass, Class<? extends Listener> listenerClass, EventPriority priority){
		try{
			final HandlerList handlers = (HandlerList) eventClass.getMethod("getHandlerList").invoke(null);

			RegisteredListener listener = null;

			for(RegisteredListener l:handlers.getRegisteredListeners()){
				if(l.getListener().getClass().equals(listenerClass)){
					listener = l;
					break;
				}
			}

			if(listener == null)
				return false;

			// Registering a new RegisteredListener puts it back into the handler list under the
			// new priority. The old entry must be removed first, or the listener would run twice.
			handlers.unregister(listener);

			handlers.register(new RegisteredListener(
					listener.getListener(),
					(EventExecutor) ReflectionUtil.findField(RegisteredListener.class, "executor").get(listener),
					priority,
					listener.getPlugin(),
					listener.isIgnoringCancelled()
			));

			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A name or lore line with at least two percent signs is treated as holding a placeholder. For
	 * example, "%player_name%" has exactly two.
	 */
	public static boolean hasPapiPlaceholder(ItemMeta meta){
		if(meta == null)
			return false;

		if(meta.hasDisplayName() && NumberFormatter.countChar(meta.getDisplayName(), '%') >= 2)
			return true;

		if(meta.hasLore()){
			for(String line:meta.getLore()){
				if(NumberFormatter.countChar(line, '%') >= 2)
					return true;
			}
		}

		return false;
	}

	public static boolean hasPapiPlaceholder(ItemStack item){
		return hasPapiPlaceholder(item.getItemMeta());
	}

	/**
	 * Mutates and returns the same meta. The lore is copied into a new list before editing and
	 * then written back with setLore.
	 */
	public static ItemMeta replacePlaceholders(ItemMeta meta, Player p){
		// display name
		if(meta.hasDisplayName())
			meta.setDisplayName(Helper.get().replacePAPIPlaceholders(meta.getDisplayName(), p));

		// lore
		if(meta.hasLore()){
			final List<String> lore = new ArrayList<>(meta.getLore());

			for(int i = 0; i < lore.size(); ++i){
				final String line = lore.get(i);

				lore.set(i, Helper.get().replacePAPIPlaceholders(line, p));
			}

			meta.setLore(lore);
		}

		return meta;
	}

	public static ItemStack replacePlaceholders(ItemStack item, Player p){
		ItemMeta meta = item.getItemMeta();

		if(meta == null)
			return item;

		// The edited meta only reaches the stack through setItemMeta, so that call is required.
		// The stack itself is mutated and returned.
		meta = replacePlaceholders(meta, p);

		item.setItemMeta(meta);

		return item;
	}

	public static void getBlockAsync(World world, XYZ loc, Consumer<Block> onLoad){
		getBlockAsync(world, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), onLoad);
	}

	/**
	 * x>>4 and floorMod give the chunk and the in-chunk offset, and both handle negatives
	 * correctly. For example, x = -1 gives chunk -1 and local 15, where plain division would give
	 * chunk 0 and local -1.
	 */
	public static void getBlockAsync(World world, int x, int y, int z, Consumer<Block> onLoad){
		getChunkAsync(
				world,
				x >> 4,
				z >> 4,
				chunk -> {
					final Block block = chunk.getBlock(
							Math.floorMod(x, 16),
							y,
							Math.floorMod(z, 16)
					);

					onLoad.accept(block);
				}
		);
	}

	public static void getChunkAsync(World world, int x, int z, Consumer<Chunk> onLoad){
		// Without async support the chunk is loaded synchronously, and the callback runs
		// immediately on the calling thread before this method returns.
		if(!ServerVersion.getCurrentHandler().isAsyncChunkLoadingSupported())
			onLoad.accept(world.getChunkAt(x, z));
		else
			ServerVersion.getCurrentHandler().getAsyncChunkLoader().loadChunk(world, x, z, onLoad);
	}

	@Nullable
	public static World getWorldByFolder(File folder){
		for(World world:Bukkit.getWorlds()){
			final File worldFolder = world.getWorldFolder();

			// exact match
			if(worldFolder.equals(folder))
				return world;

			// check if folder is in subdirectory of world folder
			if(folder.toPath().startsWith(worldFolder.toPath()))
				return world;
		}

		return null;
	}

	/**
	 * A null result from the plugin manager is turned into an InvalidPluginException. Two known
	 * failure messages log an extra warning, and the exception is always rethrown.
	 */
	public static Plugin loadPluginFile(File pluginFile) throws InvalidPluginException, InvalidDescriptionException {
		try{
			final Plugin plugin = Bukkit.getPluginManager().loadPlugin(pluginFile);

			if(plugin == null)
				throw new InvalidPluginException("Failed to load plugin due to broken plugin file");

			return plugin;
		}catch(InvalidPluginException e){
			final String msg = e.getMessage();

			if(msg != null){
				if(msg.equals("Plugin didn't load any plugin providers?")){
					Logger.warn("THE FOLLOWING ERROR IS NOT CAUSED BY MBEDWARS\n" +
							"This is due to a bug caused by PaperMC.\n" +
							"Try to update the latest version. If they haven't fixed it yet or it is not an option, " +
							"try to move the file \"" + pluginFile.getAbsolutePath() + "\" into your plugins folder and restart the server.\n" +
							"Bump https://github.com/PaperMC/Paper/issues/8971 if you want it to be fixed as well.");
				}else if(msg.contains("Unknown/missing dependency plugins:") && msg.contains("MBedwars")){
					Logger.warn("THE FOLLOWING ERROR IS NOT CAUSED BY MBEDWARS\n" +
							"This is due to a bug caused by PaperMC.\n" +
							"Try to update the latest version. If they haven't fixed it yet or it is not an option, " +
							"try to move the file \"" + pluginFile.getAbsolutePath() + "\" into your plugins folder and restart the server.\n" +
							"Send them this error if you are equally as annoyed as I am.");
				}
			}

			throw e;
		}
	}

	public static void copyBorder(WorldBorder from, WorldBorder to){
		to.setCenter(from.getCenter());
		to.setSize(from.getSize());
		to.setWarningDistance(from.getWarningDistance());
		to.setWarningTime(from.getWarningTime());
		to.setDamageAmount(from.getDamageAmount());
		to.setDamageBuffer(from.getDamageBuffer());
	}

	public static void copyGameRules(World from, World to){
		// Game rules are copied as strings, so each value is written back in the same text form it
		// was read.
		for(String s:from.getGameRules()){
			final String value = from.getGameRuleValue(s);

			to.setGameRuleValue(s, value);
		}
	}

	/**
	 * Copies the border and game rules first, then time, weather, difficulty, PvP, spawn flags and
	 * limits, and the spawn point. The spawn point uses block coordinates, so fractional spawn
	 * positions are truncated.
	 */
	public static void copyWorldSettings(World from, World to){
		copyBorder(from.getWorldBorder(), to.getWorldBorder());
		copyGameRules(from, to);

		to.setDifficulty(from.getDifficulty());
		to.setTime(from.getTime());
		to.setFullTime(from.getFullTime());
		to.setStorm(from.hasStorm());
		to.setThundering(from.isThundering());
		to.setWeatherDuration(from.getWeatherDuration());
		to.setThunderDuration(from.getThunderDuration());
		to.setPVP(from.getPVP());
		to.setSpawnFlags(from.getAllowMonsters(), from.getAllowAnimals());
		to.setSpawnLocation(from.getSpawnLocation().getBlockX(), from.getSpawnLocation().getBlockY(), from.getSpawnLocation().getBlockZ());
		to.setAmbientSpawnLimit(from.getAmbientSpawnLimit());
		to.setAnimalSpawnLimit(from.getAnimalSpawnLimit());
		to.setWaterAnimalSpawnLimit(from.getWaterAnimalSpawnLimit());
	}

	@Nullable
	public static <T> T getRegistryValue(Class<T> registryClass, String getMethodName, String keyString){
		if(ServerVersion.getCurrentHandler().getMinorVersion() < 13)
			return null;

		try{
			final String[] split = keyString.split(":");
			final String namespace = (split.length == 1 ? "minecraft" : split[0]).toLowerCase(Locale.ENGLISH);
			final String key = (split.length == 1 ? split[0] : split[1]).toLowerCase(Locale.ENGLISH);
			final NamespacedKey namespacedKey = new NamespacedKey(namespace, key);

			return (T) registryClass.getMethod(getMethodName, NamespacedKey.class).invoke(null, namespacedKey);
		}catch(IllegalArgumentException e){
			return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Mutates and returns the passed location, flooring each coordinate to its block value while
	 * keeping yaw and pitch. For example, x = -0.3 becomes -1.
	 */
	public static Location toBlockLocation(Location loc){
		loc.setX(loc.getBlockX());
		loc.setY(loc.getBlockY());
		loc.setZ(loc.getBlockZ());

		return loc;
	}

	public static void sendTitle(Player ply, String title, String subTitle, int fadeIn, int showTime, int fadeOut){
		// In chat mode the title and subtitle become plain messages, each sent only if it is
		// non-empty, and the timing values are ignored.
		if(Config2.title_inchat){

			if(!title.isEmpty())
				ply.sendMessage(title);
			if(!subTitle.isEmpty())
				ply.sendMessage(subTitle);

		}else{
			ServerVersion.getNms().sendTitle(ply, title, subTitle, fadeIn, showTime, fadeOut);
		}
	}

	/**
	 * The default timing is 20 ticks of fade-in, 100 ticks shown and 20 ticks of fade-out.
	 */
	public static void sendTitle(Player ply, String title, String subTitle){
		sendTitle(ply, title, subTitle, 20, 100, 20);
	}

	public static void sendTitle(Player ply, @Nullable MessageBuilder title, @Nullable MessageBuilder subTitle){
		sendTitle(ply, title, subTitle, 20, 100, 20);
	}

	public static void sendTitle(Player ply, @Nullable MessageBuilder title, @Nullable MessageBuilder subTitle, int fadeIn, int showTime, int fadeOut){
		// A null builder becomes an empty string, which the chat mode above then skips.
		sendTitle(ply,
				(title != null ? title.done(ply) : ""),
				(subTitle != null ? subTitle.done(ply) : ""),
				fadeIn,
				showTime,
				fadeOut
		);
	}

	@Nullable
	public static Player getResponsiblePlayer(Entity entity){
		if(entity.getType() == EntityType.PLAYER)
			return (Player) entity;

		if(entity instanceof Projectile){
			final Projectile projectile = (Projectile) entity;

			if(projectile.getShooter() instanceof Player)
				return (Player) projectile.getShooter();
		}

		final UUID owner = ConfigUtil.getCompanionOwner(entity);

		if(owner != null)
			return Bukkit.getPlayer(owner);

		return null;
	}

	public static boolean hasInventoryOpen(Player p){
		final InventoryType invType = p.getOpenInventory().getType();

		// CRAFTING and CREATIVE are the view types reported when no container is open, so any
		// other type counts as an open inventory.
		return (invType != InventoryType.CRAFTING && invType != InventoryType.CREATIVE);
	}

}
