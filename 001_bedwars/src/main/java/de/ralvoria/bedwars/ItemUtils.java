/*
 * Static helpers that build, convert and compare Bukkit item stacks on many server versions.
 * parseItem reads text of the form material[:data[:extra]], then an optional {NBT} or [components]
 * block, then an optional amount; it passes the material part to parseBaseItem and the block to
 * applyNbtWithName or the version adapter. toKey works the other way: it builds such a string from
 * an item and can re-parse it to check a stored legacy NBT string. Many branches depend on
 * ServerVersion.getCurrentHandler(); on minor 12 and older, data values live in durability. Most
 * setters change the item in place, write its meta back with setItemMeta and return the same
 * stack.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.com.cryptomorin.xseries.XMaterial;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.Pair;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public class ItemUtils {

	/**
	 * Filled once by the static initializer below and passed as a whole to addItemFlags in
	 * hideAttributes(ItemMeta).
	 */
	private static ItemFlag[] hiddenItemFlags;
	
	static {
		// load all item flags used for invisible attributes
		if (ServerVersion.getCurrentHandler().isAtLeast(ServerVersion.R4_21)) {
			// On 1.21 and newer, takes every HIDE_ flag except the dye and armor-trim ones.
			hiddenItemFlags = Arrays.stream(ItemFlag.values())
					.filter(itemFlag -> itemFlag.name().startsWith("HIDE_"))
					.filter(itemFlag -> !itemFlag.name().equals("HIDE_DYE") && !itemFlag.name().equals("HIDE_ARMOR_TRIM"))
					.toArray(ItemFlag[]::new);
		}else{
			// Matching is by name, so a name that this server's ItemFlag enum lacks simply never
			// matches; every flag not named here is kept.
			final HashSet<String> itemFlagsToRemove = new HashSet<>(Arrays.asList(
					"HIDE_DYE",
					"HIDE_ARMOR_TRIM",
					"HIDE_CUSTOM_DATA",
					"HIDE_MAX_STACK_SIZE",
					"HIDE_CUSTOM_MODEL_DATA",
					"HIDE_CUSTOM_NAME",
					"HIDE_ENCHANTMENT_GLINT_OVERRIDE",
					"HIDE_ENTITY_DATA",
					"HIDE_ITEM_MODEL",
					"HIDE_ITEM_NAME",
					"HIDE_LORE",
					"HIDE_MAP_COLOR",
					"HIDE_MAP_DECORATIONS",
					"HIDE_MAP_ID",
					"HIDE_MAP_POST_PROCESSING",
					"HIDE_PROFILE",
					"HIDE_TOOLTIP_DISPLAY",
					"HIDE_TOOLTIP_STYLE",
					"HIDE_SHULKER_COLOR",
					"HIDE_PROVIDES_BANNER_PATTERNS",
					"HIDE_PROVIDES_TRIM_MATERIAL"));
			hiddenItemFlags = Arrays.stream(ItemFlag.values())
					.filter(itemFlag -> !itemFlagsToRemove.contains(itemFlag.name()))
					.toArray(ItemFlag[]::new);
		}
	}
	
	/**
	 * A null team leaves the item untouched, so callers can pass items for players without a team.
	 */
	public static ItemStack applyTeamColor(ItemStack item, @Nullable Team bwTeam) {
		if (bwTeam == null)
			return item;
		
		return dye(item, bwTeam.getDyeColor());
	}
	
	/**
	 * Leather armor gets the RGB of the DyeColor. Any other item whose MaterialMapping has a
	 * variant is switched to the variant of that colour. Items with no mapping or variant come
	 * back unchanged.
	 */
	public static ItemStack dye(ItemStack item, DyeColor dyeColor) {
		switch (item.getType()) {
			case LEATHER_BOOTS:
			case LEATHER_LEGGINGS:
			case LEATHER_CHESTPLATE:
			case LEATHER_HELMET: {
				final LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
				meta.setColor(dyeColor.getColor());
				item.setItemMeta(meta);
				break;
			}
	
			default: {
				final MaterialMapping mapping = MaterialMapping.findByMaterial(item.getType(), ItemKind.ITEM);
				
				if (mapping != null && mapping.getVariant() != null) {
					// The created stack is only a template; its material, and on 1.12 or older its
					// durability, are copied onto the given item so its meta and amount are kept.
					final ItemStack handledItem = ItemFactory.create(mapping.getVariant().getGroup().byColor(dyeColor));
					
					item.setType(handledItem.getType());
					if (ServerVersion.getCurrentHandler().getMinor() <= 12)
						item.setDurability(handledItem.getDurability());
				}
			}
		}
		
		return item;
	}
	
	/**
	 * Compares type, data value, legacy spawn-egg type and display name only; amount, lore and
	 * enchantments are ignored. A null on either side gives false, and two AIR stacks give true.
	 */
	public static boolean isSimilar(ItemStack item1, ItemStack item2) {
		if (item1 == null || item2 == null)
			return false;
		
		// check types
		if (item1.getType() != item2.getType())
			return false;
		
		// check type data
		{
			final Material mat = item1.getType();
				
			if (mat == Material.AIR)
				return true;
			
			else if (mat.getMaxDurability() == 0 && item1.getDurability() != item2.getDurability())
				return false;
		}
		
		// check spawn eggs
		if (ServerVersion.getCurrentHandler().getMinor() <= 12
			&& item1.getType() == Material.MONSTER_EGG
			&& ServerVersion.getNms().getSpawnEggType(item1) != ServerVersion.getNms().getSpawnEggType(item2))
			return false;
		
		// get meta data
		final ItemMeta meta1 = item1.getItemMeta();
		final ItemMeta meta2 = item2.getItemMeta();
		
		// check for display names
		if (meta1.hasDisplayName() != meta2.hasDisplayName())
			return false;
		
		// Passes when neither stack has a name, or when both names are equal.
		return !meta1.hasDisplayName() || meta1.getDisplayName().equals(meta2.getDisplayName());
	}
	
	@Nullable
	public static ItemStack parseItem(String input) {
		// Removing line breaks lets a multi-line config value parse as one item string.
		input = input.replace("\n", "");
		
		// Index 0 marks the start of an NBT block and index 1 a components block; -1 means absent.
		final int[] ends = {
				input.indexOf('{'),
				input.indexOf('['),
		};
		// With neither marker found, Math.max gives -1, which indexOf treats as 0, so this finds
		// the first space: for "stone 5" it is 5.
		final int endAmount = input.indexOf(" ", Math.max(ends[0], ends[1]));
		String mat = input;
		
		// get material name
		{
			int pos = -1;
			
			// Only the earlier marker is kept, because the later one sits inside its block. For
			// "stone[a={b}]" the brace at 8 comes after the bracket at 5, so only components are
			// parsed.
			if (ends[0] != -1 && ends[1] != -1) {
				if (ends[0] > ends[1])
					ends[0] = -1;
				else
					ends[1] = -1;
			}
			
			// The material name ends at the kept marker, otherwise at the amount space, otherwise
			// it runs to the end of the input.
			if (ends[0] != -1)
				pos = ends[0];
			else if (ends[1] != -1)
				pos = ends[1];
			else if (endAmount != -1)
				pos = endAmount;
			
			if (pos != -1)
				mat = input.substring(0, pos);
		}
		
		// parse material
		ItemStack item = parseBaseItem(mat.replace(" ", ""));
		// A null or AIR result is returned at once, because no tags or amount can be applied to
		// it.
		if (item == null || item.getType() == Material.AIR)
			return item;
		
		final boolean supportsItemTags = ServerVersion.getCurrentHandler().supports(ServerVersion.R4_20);
		
		// check for NBT code
		if (ends[0] >= 0)
			item = applyNbtWithName(item, input.substring(ends[0]), input);
		
		// otherwise check for component code
		int componentsCodeEnd = -1;
		
		// Component blocks are parsed only where R4_20 is supported; elsewhere the base item is
		// returned with a warning. A missing ']' makes the block run to the end of the input.
		if (ends[1] >= 0) {
			if (!supportsItemTags) {
				Logger.warn("You tried to parse components of item: \"" + input + "\". They are not being parsed as they are only supported on 1.20.5+, which you don't use.");
				return item;
			}
			
			componentsCodeEnd = input.lastIndexOf(']');
			
			final String compCode = input.substring(ends[1], componentsCodeEnd == -1 ? input.length() : componentsCodeEnd + 1);
			
			try {
				// When the components fail to parse, the item keeps its base form and parsing goes
				// on to the amount.
				item = ((ItemVersionAdapter) ServerVersion.getNms()).applyItemTag(item, compCode);
			} catch (IllegalArgumentException e) {
				Logger.warn("Failed to parse components of \"" + input + "\": " + e.getMessage());
			}
		}
		
		// parse amount
		final int amountEnd = Math.max(endAmount, componentsCodeEnd == -1 ? -1 : componentsCodeEnd + 1);
		if (amountEnd != -1) {
			final String amountStr = input.substring(amountEnd).trim();
			final Integer amount = NumberFormatter.parseInt(amountStr);
			if (amount != null)
				item.setAmount(amount);
		}
		
		// return parsed item
		return item;
	}
	
	@Nullable
	private static ItemStack parseBaseItem(final String input) {
		// Input is the colon-split form name:data[:more]. The item starts as one stone, and it
		// stays stone if no lookup below finds the name.
		final String[] dsplit = input.split("\\:");
		Integer additionalDat = null;
		ItemStack item = new ItemStack(Material.STONE, 1);

		// parse data value (durability)
		if (dsplit.length >= 2 && NumberFormatter.isInt(dsplit[1]))
			additionalDat = Integer.parseInt(dsplit[1]);

		// parse material name
		final Optional<XMaterial> xMat = XMaterial.matchXMaterial(dsplit[0] + ":" + (additionalDat != null ? additionalDat : 0));

		if (xMat.isPresent() && xMat.get().isSupported()) {
			item.setType(MaterialUtil.toItemMaterial(xMat.get().parseMaterial()));

			// On 1.12 and older, variants share one material, so XMaterial's data value is written
			// as durability.
			if (ServerVersion.getCurrentHandler().getMinor() <= 12)
				item.setDurability((short) xMat.get().getData());
		} else {
			final Material mat = MaterialUtil.parseMaterial(dsplit[0]);

			if (mat != null)
				item.setType(MaterialUtil.toItemMaterial(mat));
		}

		// parse additional properties
		if (dsplit.length >= 2) {
			MaterialMapping mapping = MaterialMapping.findByMaterial(item.getType(), ItemKind.ITEM);

			// Modern "..._SPAWN_EGG" materials have no mapping, so they are treated like the
			// legacy egg and the second part names the entity.
			if (mapping == null && item.getType().name().endsWith("SPAWN_EGG")) // special case
				mapping = MaterialMapping.LEGACY_MONSTER_EGG;

			if (mapping != null) {
				switch (mapping) {

					// parse base potion / tipped arrow stuff
					case POTION:
					case SPLASH_POTION:
					case LINGERING_POTION:
					case TIPPED_ARROW:
						// The four-part form is type:seconds:amplifier, for example
						// "potion:speed:200:1". Clearing additionalDat on success keeps the later
						// data-value step from overwriting the result.
						if (dsplit.length >= 4) {
							if (NumberFormatter.isInt(dsplit[2]) && NumberFormatter.isInt(dsplit[3])) {
								final int time = Integer.parseInt(dsplit[2]);
								final int amplifier = Integer.parseInt(dsplit[3]);
								final PotionType potionType = BukkitLookup.getPotionType(dsplit[1]);

								if (potionType != null) {
									item = applyPotion(item, potionType, time, amplifier);
									additionalDat = null;
								} else {
									Logger.warn("Error occurred during potion parsing: Unknown potion type '" + dsplit[1] + "'");
								}
							} else {
								Logger.warn("Error occurred during potion parsing: Amplifier or seconds isn't a valid number");
							}
						} else if (NumberFormatter.isInt(dsplit[1])) { // parse by data value
							if (item.getType() == Material.POTION)
								item = applyPotionFromData(item, Integer.parseInt(dsplit[1]));
							else
								item.setDurability((short) Integer.valueOf(dsplit[1]).intValue());
						}

						// newer potions as data value, for 1.8 servers
						if (ServerVersion.getCurrentHandler().getMinor() == 8 && dsplit[0].equalsIgnoreCase("SPLASH_POTION") && item.getDurability() <= 20)
							item.setDurability((short) (item.getDurability() + 16384));

						break;

					// parse player head
					case PLAYER_HEAD_ITEM:
					case SKELETON_SKULL_ITEM:
					case WITHER_SKELETON_SKULL_ITEM:
					case ZOMBIE_HEAD_ITEM:
					case CREEPER_HEAD_ITEM:
					case DRAGON_HEAD_ITEM:
						// Values shorter than three characters are ignored. Up to 16 characters is
						// an owner name; anything longer is a texture value. Its UUID is built
						// from the length and hashCode, so the same texture always gives the same
						// UUID.
						if (dsplit[1].length() >= 3) {
							// On 1.13 and newer, any other skull kind is changed to a player head,
							// because owners and textures are set only there.
							if (ServerVersion.getCurrentHandler().getMinor() >= 13 && mapping != MaterialMapping.PLAYER_HEAD_ITEM) // force-upgrade
								item.setType(MaterialMapping.PLAYER_HEAD_ITEM.getMaterial());

							final SkullMeta skullMeta = (SkullMeta) item.getItemMeta();
							final String str = dsplit[1];

							// toKey checks for this durability 3 before it writes the owner into
							// the key.
							item.setDurability((short) 3);

							if (str.length() <= 16) // Player skull
								skullMeta.setOwner(dsplit[1]);
							else // Skin id
								ServerVersion.getNms().setSkullMetaTexture(skullMeta, str, new UUID(str.length(), str.hashCode()));

							item.setItemMeta(skullMeta);
						}
						break;

					// parse spawn egg
					case SPAWNER:
					case LEGACY_MONSTER_EGG:
					case LEGACY_MONSTER_EGGS: {
						// An unknown entity name leaves the spawner or egg as it is.
						final EntityType type = BukkitLookup.getEntityType(dsplit[1]);
						if (type != null) {
							item = ServerVersion.getNms().setSpawnEggType(item, type);
						}

						break;
					}
					
					case LEATHER_CHESTPLATE: 
					case LEATHER_LEGGINGS: 
					case LEATHER_HELMET: 
					case LEATHER_BOOTS: {
						// A colour that cannot be parsed leaves the armor at its default colour.
						final Color color = TextUtil.parseColor(dsplit[1]);
						
						if (color != null) {
							final LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
							
							meta.setColor(color);
							item.setItemMeta(meta);
						}
						
						break;
					}
				}
			}

			// Leftover numeric data is handled here. On 1.13+ for non-damageable materials the
			// adapter picks the material for that legacy byte. If that new material has no meta
			// while the old one did, the clone from before the swap is returned. Otherwise the
			// number becomes durability, for example "diamond_sword:50" gives damage 50.
			if (additionalDat != null) {
				if (ServerVersion.getCurrentHandler().getMinor() > 12 && item.getType().getMaxDurability() < 1) {
					final ItemStack oldItem = item.clone();
					
					item.setType(((BlockDataVersionAdapter) ServerVersion.getNms()).getMaterialByData(item.getType(), additionalDat.byteValue()));
					
					if (oldItem.getItemMeta() != null && item.getItemMeta() == null)
						return oldItem;
				}else{
					item.setDurability((short) additionalDat.intValue());
				}
			}
		}

		return item;
	}

	/**
	 * The code also serves as the label in warnings.
	 */
	public static ItemStack applyNbt(ItemStack item, final String NBTCode) {
		return applyNbtWithName(item, NBTCode, NBTCode);
	}
	
	/**
	 * Parses SNBT and accepts only a compound tag. Amount, DisplayName and Lore go through the
	 * item meta, with legacy colour codes translated; the rest becomes raw item data. A parse
	 * error is logged and the input item is returned unchanged.
	 */
	public static ItemStack applyNbtWithName(final ItemStack item, final String code, final String namedCode) {
		if (item == null || item.getType() == Material.AIR)
			return item;
		
		// parse the compound entry
		Tag<?> tag = null; // the loaded data
		
		try {
			tag = ServerVersion.getNms().parseSnbt(code);
		} catch (InvalidParameterException e) {
			Logger.warn("Failed to parse NBT of \"" + namedCode + "\": " + e.getMessage());
			
			return item;
		}

		// check for correct tag type
		if (tag == null || tag.getType() != TagType.COLLECTION_FLAGS)
			return item;
		
		final ServerVersion2 serverVersion = ServerVersion.getCurrentHandler();
		final CompoundTag2 data = (CompoundTag2) tag;

		// extract tags
		final CompoundEntry amountTag = data.removeEntry("Amount");
		final CompoundEntry nameTag = data.removeEntry("DisplayName");
		final CompoundEntry loreTag = data.removeEntry("Lore");

		// apply the remaining data to the item
		final ItemStack dataItem = ServerVersion.getNms().withItemData(item, ServerVersion.getNms().toSnbt(data));
		
		// prepare item meta
		final ItemMeta meta = dataItem.getItemMeta();

		// apply amount
		if (amountTag != null)
			dataItem.setAmount(amountTag.getValue().getInt());

		// apply display name
		if (nameTag != null)
			meta.setDisplayName(LegacyColor.translate(nameTag.getValue().asString()));

		// apply lore
		if (loreTag != null) {
			final List<String> lore = loreTag.getValue().getStrings().stream()
					.map(line -> LegacyColor.translate(line))
					.collect(Collectors.toList());
	
			meta.setLore(lore);
		}
		
		// apply legacy_nbt code
		if (ServerVersion.getCurrentHandler().supports(ServerVersion.R4_20))
			ServerVersion.getNms().setMetaData(meta, "legacy_nbt", new ItemIdTag(code));

		// apply enchantments
		{
			// The enchantment list key is "Enchantments" on 1.13+ and "ench" before. Entries
			// without id or lvl are skipped, unknown ids are logged, and levels are raised to at
			// least 1.
			final String idEnchs = serverVersion.getMinor() >= 13 ? "Enchantments" : "ench";
			final CompoundEntry enchantsTag = data.getEntryOfType(idEnchs, TagType.COLLECTION);
			
			if (enchantsTag != null) {
				for (CompoundTag2 enchantEntry : enchantsTag.getValue().<CompoundTag2>getElements()) {
					final CompoundEntry enchantIdTag = enchantEntry.getEntry("id");
					final CompoundEntry enchantLevelTag = enchantEntry.getEntry("lvl");
					
					if (enchantIdTag == null || enchantLevelTag == null)
						continue;
					
					final Enchantment enchant = BukkitLookup.getEnchantment(enchantIdTag.getValue().asString());
					
					if (enchant == null) {
						Logger.warn("Couldn't parse enchantment with id \"" + enchantIdTag.getValue().asString() + "\" (it does not exist)");
						continue;
					}
					
					meta.addEnchant(enchant, Math.max(1, enchantLevelTag.getValue().getInt()), true);
				}
			}
		}

		// The meta changes are only stored on dataItem by this call, so every step above must come
		// first.
		dataItem.setItemMeta(meta);
		return dataItem;
	}

	/**
	 * Builds the text form that parseItem reads. Null gives "null" and AIR gives "air". Special
	 * materials encode their main property, and any other item uses its name plus a data value
	 * when one matters.
	 */
	public static String toKey(ItemStack item) {
		if (item == null)
			return "null";
		
		else if (item.getType() == Material.AIR)
			return "air";
		
		String str = null;
		
		// Unmapped materials resolve to AIR, which has no case here, so they fall through to the
		// plain-name step.
		switch (MaterialMapping.findByMaterial(item.getType(), ItemKind.ITEM, MaterialMapping.AIR)) {
			
			// potions
			case POTION:
			case SPLASH_POTION:
			case LINGERING_POTION:
			case TIPPED_ARROW:{
				final PotionMeta meta = (PotionMeta) item.getItemMeta();
				
				// Only a potion with exactly one custom effect is encoded, as
				// name:effect:duration:amplifier, the four-part layout that parseBaseItem reads.
				if (meta.getCustomEffects().size() == 1) {
					final PotionEffect effect = meta.getCustomEffects().get(0);
					
					str = item.getType().name().toLowerCase() + ":"
							+ effect.getType().getName().toLowerCase() + ":"
							+ effect.getDuration() + ":"
							+ effect.getAmplifier();
				}
				
				break;
			}
			
			// player-head
			case PLAYER_HEAD_ITEM: {
				// The owner is written only for durability 3, the value parseBaseItem sets on
				// heads.
				if (item.getDurability() == 3)
					str = item.getType().name().toLowerCase() + ":" + ((SkullMeta) item.getItemMeta()).getOwner();
				
				break;
			}
			
			// spawners
			case SPAWNER:
			case LEGACY_MONSTER_EGG:
			case LEGACY_MONSTER_EGGS: {
				final EntityType type = ServerVersion.getNms().getSpawnEggType(item);
				
				if (type != null)
					str = item.getType().name().toLowerCase() + ":" + type.name().toLowerCase();
				
				break;
			}
			
			// leather armor
			case LEATHER_HELMET:
			case LEATHER_CHESTPLATE:
			case LEATHER_LEGGINGS: 
			case LEATHER_BOOTS: {
				final LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
				
				// Undyed armor keeps the plain name, because the default leather colour adds
				// nothing.
				if (!meta.getColor().equals(Bukkit.getServer().getItemFactory().getDefaultLeatherColor())) {
					str = item.getType().name().toLowerCase()
							+ ":" + TextUtil.formatRgb(meta.getColor().asRGB());
				}
				
				break;
			}
		}
		
		if (str == null) {
			// Durability is left out when it is zero, and on 1.13+ for non-damageable materials. A
			// legacy item with durability 14 gives "name:14".
			if (item.getDurability() == 0 || (ServerVersion.getCurrentHandler().getMinor() > 12 && item.getType().getMaxDurability() == 0))
				str = item.getType().name().toLowerCase();
			else
				str = item.getType().name().toLowerCase() + ":" + item.getDurability();
		}
			
		// check for NBT tag
		if (ServerVersion.getCurrentHandler().supports(ServerVersion.R4_20)) {
			final ItemMeta meta = item.getItemMeta();
			final Tag<?> tag = ServerVersion.getNms().getMetaData(meta, "legacy_nbt");
			
			// The stored legacy_nbt text is reused only if parsing key plus text gives an equal
			// item. Otherwise the marker is removed from the passed item's meta and the current
			// component code and amount are appended.
			if (tag != null && tag.getType() == TagType.STRING && item.equals(parseItem(str + " " + tag.getValue())))
				str += " " + tag.getValue();
			else {
				ServerVersion.getNms().setMetaData(meta, "legacy_nbt", null);
				item.setItemMeta(meta);
				
				final String itemCode = ((ItemVersionAdapter) ServerVersion.getNms()).getItemTag(item);
				
				if (itemCode != null)
					str += itemCode;

				if (item.getAmount() != 1)
					str += " " + item.getAmount();
			}
		}else{
			// Before R4_20, the tag compound of an item parsed from the key alone is subtracted,
			// so only the data that differs is kept.
			CompoundTag2 data = ServerVersion.getNms().getItemNbt(item);

			// subtract the rest, so that only the varied data is remaining
			if (data != null) {
				final CompoundEntry tag = data.getEntryOfType("tag", TagType.COLLECTION_FLAGS);

				if (tag != null) {
					CompoundTag2 value = (CompoundTag2) tag.getValue();

					{
						final CompoundEntry tag2 = ServerVersion.getNms().getItemNbt(parseBaseItem(str)).getEntryOfType("tag", TagType.COLLECTION_FLAGS);

						if (tag2 != null)
							value = value.subtract((CompoundTag2) tag2.getValue());
					}

					if (!value.getValue().isEmpty()) {
						final ItemMeta meta = item.getItemMeta();

						if (item.getAmount() != 1)
							value.addEntry(new CompoundEntry("Amount", new IntTag2(item.getAmount())));

						// Lore and name move from display.* to the top-level Lore and DisplayName
						// keys that applyNbtWithName extracts.
						if (meta.hasLore() && !meta.getLore().isEmpty()) {
							value.addEntry(new CompoundEntry("Lore", ListTag.fromStrings(meta.getLore())));
							value.removePath("display.Lore");
						}

						if (meta.hasDisplayName()) {
							value.addEntry(new CompoundEntry("DisplayName", new ItemIdTag(meta.getDisplayName())));
							value.removePath("display.Name");
						}

						// The leading space comes before the '{' that parseItem looks for.
						str += " " + ServerVersion.getNms().toSnbt(value);
					}
				}
			}
		}
		
		return str;
	}
	
	/**
	 * A null name or item, or an item with no meta such as AIR, is returned unchanged.
	 */
	public static ItemStack setDisplayName(ItemStack item, String name) {
		if (name == null || item == null)
			return item;
		
		final ItemMeta meta = item.getItemMeta();
		
		if (meta == null)
			return item;
		
		meta.setDisplayName(name);
		
		item.setItemMeta(meta);
		
		return item;
	}
	
	/**
	 * Returns null for a null item or one without meta, and an empty string when the meta has no
	 * name.
	 */
	public static String getDisplayName(ItemStack item) {
		if (item == null || item.getItemMeta() == null)
			return null;
		
		final ItemMeta meta = item.getItemMeta();
		
		return meta.getDisplayName() != null ? meta.getDisplayName() : "";
	}
	
	/**
	 * Null lines are skipped, and each string is split at newlines, so one argument can give
	 * several lore lines.
	 */
	public static ItemStack setLore(ItemStack item, String... lines) {
		final ItemMeta meta = item.getItemMeta();
		final List<String> lore = new ArrayList<>();
		
		for (String str: lines) {
			if (str == null)
				continue;
			
			lore.addAll(Arrays.asList(NumberFormatter.splitNewlines(str)));
		}
		
		meta.setLore(lore);
		
		item.setItemMeta(meta);
		
		return item;
	}
	
	public static ItemStack setLore(ItemStack item, List<String> lore) {
		return setLore(item, lore.toArray(new String[0]));
	}
	
	public static ItemStack getPlayerHead(Player player, int amount) {
		final ItemStack item = ItemFactory.create(MaterialMapping.PLAYER_HEAD_ITEM, amount);
		// When no skin is found, the result is a plain head.
		final PlayerSkin skin = ServiceRegistry.skinFetcher.getSkin(Either.right(player));
		
		if (skin == null)
			return item;
		
		final SkullMeta meta = (SkullMeta) item.getItemMeta();
		
		ServerVersion.getNms().setSkullMetaTexture(meta, skin.getValue(), player.getUniqueId());
		
		item.setItemMeta(meta);
		
		return item;
	}
	
	/**
	 * The head is fetched asynchronously. The callback receives a plain head when the player's
	 * skin cannot be found, otherwise one showing the skin.
	 */
	public static void getPlayerHead(UUID playerId, int amount, Consumer<ItemStack> callback) {
		ServiceRegistry.skinFetcher.fetchSkin(Either.left(playerId), skin -> {
			final ItemStack item = ItemFactory.create(MaterialMapping.PLAYER_HEAD_ITEM, amount);
			
			if (!skin.isPresent()) {
				callback.accept(item);
				return;
			}
			
			final SkullMeta meta = (SkullMeta) item.getItemMeta();
			
			ServerVersion.getNms().setSkullMetaTexture(meta, skin.get().getValue(), playerId);
			
			item.setItemMeta(meta);
			
			callback.accept(item);
		});
	}
	
	public static ItemStack setAmount(ItemStack item, int amount) {
		item.setAmount(amount);
		return item;
	}

	/**
	 * Only the preset's own duration and the extended flag change the duration; the compound
	 * multiply truncates to int, so 180 extended gives 479.
	 */
	public static ItemStack applyPotionFromData(ItemStack item, final int dat) {
		// The low five bits give the preset id, bit 0x20 the amplifier, and bit 0x40 the
		// extended flag. For example, 69 gives id 5, amplifier 0 and extended set.
		final PotionEffectPreset potion = PotionEffectPreset.fromId(dat & 0x1F);
		
		if (potion == null || potion.getPotionType() == null)
			return item;
		
		final int amplifier =  (dat >> 5) & 0x01,
				extended = dat & 0x40;
		int duration = potion.getDuration();
		
		// apply amplifier
		if (amplifier >= 2)
			duration *= 0.4888F / (amplifier - 1);
		
		// apply extended
		if (extended > 0)
			duration *= 2.666F;
		
		return applyPotion(item, potion.getPotionType(), duration, amplifier);
	}
	
	/**
	 * WATER returns the item unchanged, and instant types always get a duration of 1. On 1.10 and
	 * older the potion damage value becomes durability. Newer versions set the potion colour from
	 * the effect through reflection, and failures are only printed.
	 */
	public static ItemStack applyPotion(ItemStack item, PotionType type, final int duration, final int amplifier) {
		if (type == PotionType.WATER)
			return item;
		
		// apply duration
		int seconds = type.isInstant() ? 1 : duration;
		
		// apply type
		final PotionMeta meta = (PotionMeta) item.getItemMeta();
		final PotionEffectType effectType = type.getEffectType();
		
		meta.addCustomEffect(new PotionEffect(effectType, seconds, amplifier), true);
		
		if (ServerVersion.getCurrentHandler().getMinor() <= 10)
			item.setDurability((short) type.getDamageValue());
		else {
			try {
				PotionMeta.class.getMethod("setColor", Color.class).invoke(meta,
						PotionEffectType.class.getMethod("getColor").invoke(effectType));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		item.setItemMeta(meta);
		return item;
	}
	
	/**
	 * The true flag allows levels above the enchantment's normal maximum.
	 */
	public static ItemStack addEnchant(ItemStack item, Enchantment enchantment, int level) {
		final ItemMeta meta = item.getItemMeta();
		
		meta.addEnchant(enchantment, level, true);
		item.setItemMeta(meta);
		
		return item;
	}
	
	/**
	 * Each pair is added with level limits ignored, and the meta is written back once at the end.
	 */
	public static ItemStack addEnchants(ItemStack item, Pair<Enchantment, Integer>... enchants) {
		final ItemMeta meta = item.getItemMeta();
		
		for (Pair<Enchantment, Integer> enchant: enchants)
			meta.addEnchant(enchant.getKey(), enchant.getValue(), true);
		
		item.setItemMeta(meta);
		
		return item;
	}
	
	public static void setUnbreakable(ItemMeta meta, boolean unbreakable) {
		// On 1.10 and older the Spigot API is used; newer versions use reflection.
		if (ServerVersion.getCurrentHandler().getMinor() <= 10)
			meta.spigot().setUnbreakable(unbreakable);
		else {
			try {
				ItemMeta.class.getMethod("setUnbreakable", boolean.class).invoke(meta, unbreakable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The first line becomes the display name and the rest is wrapped in the given colour as lore;
	 * text without a newline gives empty lore.
	 */
	public static ItemStack setNameAndLore(ItemStack item, String name, ChatColor color) {
		final String[] lines = NumberFormatter.splitNewlines(name);
		final String[] description = Arrays.copyOfRange(lines, 1, lines.length);
		final List<String> des = NumberFormatter.wrapLines(description, color);
		final ItemMeta meta = item.getItemMeta();
		
		meta.setDisplayName(lines[0]);
		meta.setLore(des);
		
		item.setItemMeta(meta);
		
		return item;
	}
	
	/**
	 * Potions glow by gaining a night-vision effect, and golden apples by durability 1. Other
	 * items get a hidden Unbreaking I, and turning glow off removes HIDE_ENCHANTS even if it was
	 * set before.
	 */
	public static ItemStack setGlow(ItemStack item, boolean glow) {
		switch (item.getType()) {
			case POTION:
				return glow ? applyPotion(item, PotionType.NIGHT_VISION, 1, 0) : item;
				
			case GOLDEN_APPLE:
				item.setDurability((short)(glow ? 1 : 0));
				return item;
				
			default:
				final ItemMeta meta = item.getItemMeta();
				
				if (meta == null)
					return item;
				
				if (glow) {
					meta.addEnchant(Enchantment.DURABILITY, 1, true);
					meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
				}else{
					meta.removeEnchant(Enchantment.DURABILITY);
					meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
				}
				
				item.setItemMeta(meta);
				return item;
		}
	}

	/**
	 * Items without meta, such as AIR, are returned unchanged.
	 */
	public static ItemStack hideAttributes(ItemStack item) {
		final ItemMeta meta = item.getItemMeta();

		if (meta == null)
			return item;

		hideAttributes(meta);
		item.setItemMeta(meta);
		return item;
	}

	public static ItemMeta hideAttributes(ItemMeta meta) {
		meta.addItemFlags(hiddenItemFlags);
		return meta;
	}

	/**
	 * Does nothing on R4_20 or newer; otherwise the adapter sets a max stack size of 99 on the
	 * meta, which is then written back.
	 */
	public static void setMaxStackSize(ItemStack item) {
		if (ServerVersion.getCurrentHandler().isAtLeast(ServerVersion.R4_20))
			return;

		final ItemMeta meta = item.getItemMeta();
		((ItemVersionAdapter) ServerVersion.getNms()).setMaxStackSize(meta, 99);
		item.setItemMeta(meta);
	}

	/**
	 * Same as the stack version, but the caller must write the meta back to its item.
	 */
	public static void setMaxStackSize(ItemMeta meta) {
		if (ServerVersion.getCurrentHandler().isAtLeast(ServerVersion.R4_20))
			return;

		((ItemVersionAdapter) ServerVersion.getNms()).setMaxStackSize(meta, 99);
	}
}
