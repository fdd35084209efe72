/*
 * Converts Bukkit item stacks to and from a one-line text form, and provides helpers that edit
 * item meta: dye, lore, display name, potion effects, enchantments, skull owners and glow.
 * deserialize splits the text at the first '{'. The part before it goes through parseItemSpec
 * (material, then extra data after ':'), and the NBT part goes through applyNbtData. serialize
 * builds the same shape in reverse, so its output can be read back by deserialize. Branches that
 * depend on the server version ask ItemTags.getAdapter().getVersion(), using a limit of 12 or 13
 * for legacy data values and 10 for older meta APIs. Most helpers change the given stack in place
 * and also return it, so calls can be chained.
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

/**
 * Static helpers only; no instance state is kept.
 */
public class ItemUtils {

    /**
     * A null team means no team colour applies, so the stack is returned untouched.
     */
    public static ItemStack applyTeamDye(ItemStack es, @Nullable Team team) {
        if (team == null)
            return es;

        return dye(es, team.getDyeColor());
    }

    /**
     * Recolours the given stack in place. Leather armour gets an RGB colour in its meta, while
     * coloured blocks and items are swapped to the variant of their colour group.
     */
    public static ItemStack dye(ItemStack es, DyeColor color) {
        switch (es.getType()) {
            case LEATHER_HELMET:
            case LEATHER_CHESTPLATE:
            case LEATHER_LEGGINGS:
            case LEATHER_BOOTS:
                final LeatherArmorMeta meta = (LeatherArmorMeta) es.getItemMeta();
                meta.setColor(color.getColor());
                es.setItemMeta(meta);
                return es;

            default:
                // Materials without a colour group, such as a sword, have no variant and come back
                // unchanged.
                final VersionedMaterial mat = VersionedMaterial.fromMaterial(es.getType(), ItemCategory.ITEM);

                if (mat == null || mat.getVariant() == null)
                    return es;

                // A stack of the wanted colour is built only to read its type and data value; that
                // temporary stack is then discarded.
                final ItemStack esDye = ItemBuilder.build(mat.getVariant().getGroup().getByColor(color));
                es.setType(esDye.getType());

                // Up to 1.12 the colour of wool and similar items lives in the data value, so the
                // type alone would keep the old colour.
                if (ItemTags.getAdapter().getVersion() <= 12)
                    es.setDurability(esDye.getDurability());

                return es;
        }
    }

    /**
     * Compares only the type, the data value of non-damageable items, the legacy spawn-egg entity
     * and the display name. Amount, lore and enchantments are ignored, and either argument being
     * null gives false.
     */
    public static boolean isSimilar(final ItemStack es1, final ItemStack es2) {
        if (es1 == null || es2 == null)
            return false;

        if (es1.getType() != es2.getType())
            return false;

        final Material mat = es1.getType();

        if (mat == Material.AIR)
            return true;

        // For damageable items the durability is wear, so two swords with different damage still
        // match. For items with a max durability of 0 it is a variant id, so the values must be
        // equal.
        if ((mat.getMaxDurability() == 0) && (es1.getDurability() != es2.getDurability()))
            return false;

        // Before 1.13 every spawn egg shares MONSTER_EGG, and only the stored entity type tells
        // them apart.
        if ((ItemTags.getAdapter().getVersion() <= 12) && (mat == Material.MONSTER_EGG))
            if (ItemTags.getAdapter().getEntityType(es1) != ItemTags.getAdapter().getEntityType(es2))
                return false;

        final ItemMeta meta1 = es1.getItemMeta();
        final ItemMeta meta2 = es2.getItemMeta();

        if (meta1.hasDisplayName() != meta2.hasDisplayName())
            return false;

        // Both stacks either lack a name, or both have one and the names are equal.
        return !meta1.hasDisplayName() || meta1.getDisplayName().equals(meta2.getDisplayName());
    }

    /**
     * Newlines are dropped from the whole string. Spaces are removed only from the item part
     * inside parseItemSpec, so text inside the NBT keeps its spaces.
     */
    public static @Nullable ItemStack deserialize(final String raw) {
        final String rawCleaned = raw.replace("\n", "");

        // get where the nbt data begins
        final int nbtStart = rawCleaned.indexOf('{');

        // parseItemSpec repeats the '{' search on the same cleaned string, so both see the same
        // split point.
        ItemStack es = parseItemSpec(rawCleaned);
        if (es == null)
            return null; // could not find or create an item stack from the raw data

        // apply nbt data, if available
        if (es.getType() != Material.AIR && nbtStart >= 0)
            es = applyNbtData(es, rawCleaned.substring(nbtStart), rawCleaned);

        return es;
    }

    /**
     * Reads "<material>[:<data>[:...]]". If neither XMaterial nor MaterialNames knows the name,
     * the STONE placeholder stays as the result.
     */
    private static @Nullable ItemStack parseItemSpec(final String raw) {
        final int nbtStart = raw.indexOf('{');
        String rawItem = nbtStart >= 0 ?
                raw.substring(0, nbtStart) :
                raw;

        // clean
        rawItem = rawItem.replace(" ", "");

        // Example "wool:14" gives ["wool","14"]. "potion:speed:30:1" gives four parts, and its
        // second part is not numeric, so specialDamage stays null.
        final String[] parts = rawItem.split("\\:");
        // parts[0]       = the material name
        // parts[1]       = can be different depending on the item

        Integer specialDamage = null;
        // This placeholder is what an unknown material name ends up as.
        ItemStack es = new ItemStack(Material.STONE, 1);

        // check for special damage
        if (parts.length >= 2 && StringUtil.isInteger(parts[1]))
            specialDamage = Integer.parseInt(parts[1]);

        // try to parse using match name:data
        final Optional<XMaterial> xItem = XMaterial.matchXMaterial(parts[0] + ":" + (specialDamage != null ? specialDamage : 0));

        // The XMaterial lookup always gets a data suffix, ":0" when none was numeric, so "stone"
        // is matched as "stone:0".
        if (xItem.isPresent() && xItem.get().isSupported()) {
            es.setType(MaterialNames.normalize(xItem.get().parseMaterial()));

            if (ItemTags.getAdapter().getVersion() <= 12)
                es.setDurability((short) xItem.get().getData());
        } else {
            // try normal parsing
            final Material mat = MaterialNames.parse(parts[0]);

            if (mat != null)
                es.setType(MaterialNames.normalize(mat));
        }

        // handle meta data
        if (parts.length >= 2) {
            // The extra parts are read according to the resolved type, not the name that was
            // typed.
            VersionedMaterial mat = VersionedMaterial.fromMaterial(es.getType(), ItemCategory.ITEM);

            if (mat == null) {
                // treat spawn eggs named *_SPAWN_EGG like the legacy monster egg
                if (es.getType().name().endsWith("SPAWN_EGG"))
                    mat = VersionedMaterial.LEGACY_MONSTER_EGG;
            }

            if (mat != null) {
                switch (mat) {

                    // POTION DATA
                    // <material>:<effect>:[seconds]:[amplifier]
                    case POTION:
                    case SPLASH_POTION:
                    case LINGERING_POTION:
                    case TIPPED_ARROW:
                        // For "potion:speed:30:1" the 30 is passed unchanged as the PotionEffect
                        // duration and the 1 as the amplifier. Any non-numeric value aborts the
                        // potion data with a warning but keeps the item.
                        if (parts.length >= 4) {
                            if (!StringUtil.isInteger(parts[2]) || !StringUtil.isInteger(parts[3])) {
                                ConsoleLogger.warn("Error occurred during potion parsing: Amplifier or seconds isn't a valid number");
                                break;
                            }

                            final int seconds = Integer.parseInt(parts[2]);
                            final int amplifier = Integer.parseInt(parts[3]);
                            final PotionType type = AutoWearGiver.parsePotionType(parts[1]);

                            if (type != null)
                                es = addPotionEffect(es, type, seconds, amplifier);
                            else
                                ConsoleLogger.warn("Error occurred during potion parsing: Unknown potion type '" + parts[1] + "'");
                        } else {
                            // The two- or three-part form needs a numeric second part. A plain
                            // POTION decodes it as a packed effect id, while other potion items
                            // store it directly as the data value.
                            if (!StringUtil.isInteger(parts[1]))
                                break;

                            // potion data are a number
                            // parse it
                            if (es.getType() == Material.POTION)
                                es = withPotionEffectId(es, Integer.parseInt(parts[1]));
                            else // splash, linger, etc.
                                es.setDurability((short) Integer.valueOf(parts[1]).intValue());
                        }
                        break;

                    // SKULL OWNER
                    // <material>:<username>
                    case PLAYER_HEAD_ITEM:
                    case SKELETON_SKULL_ITEM:
                    case WITHER_SKELETON_SKULL_ITEM:
                    case ZOMBIE_HEAD_ITEM:
                    case CREEPER_HEAD_ITEM:
                    case DRAGON_HEAD_ITEM:
                        // Names shorter than three characters are ignored, so the head keeps its
                        // default look.
                        if (parts[1].length() >= 3) {
                            // make sure the material is player_head in 1.13 servers
                            if (ItemTags.getAdapter().getVersion() >= 13 && mat != VersionedMaterial.PLAYER_HEAD_ITEM)
                                es.setType(VersionedMaterial.PLAYER_HEAD_ITEM.getMaterial());

                            final SkullMeta meta = (SkullMeta) es.getItemMeta();
                            final String str = parts[1];

                            // Data value 3 is what serialize checks later to decide whether to
                            // write the owner part.
                            es.setDurability((short) 3);

                            // Up to 16 characters goes to setOwner as a player name. Anything
                            // longer is handed to the adapter as skull data instead.
                            if (str.length() <= 16)
                                meta.setOwner(parts[1]);
                            else
                                ItemTags.getAdapter().setSkullOwner(meta, str); // longer than a player name

                            es.setItemMeta(meta);
                        }
                        break;

                    // MOB TYPE
                    // <material>:<mob>
                    case SPAWNER:
                        final EntityType type = AutoWearGiver.parseEntityType(parts[1]);

                        if (type != null)
                            es = ItemTags.getAdapter().setEntityType(es, type);
                        break;

                        // <material>:<mob>
                    case LEGACY_MONSTER_EGG:
                    case LEGACY_MONSTER_EGGS:
                        final EntityType entityType = AutoWearGiver.parseEntityType(parts[1]);

                        if (entityType != null)
                            es = ItemTags.getAdapter().setEntityType(es, entityType);
                        break;

                    // COLOR RGB
                    // <material>:<rgb>
                    case LEATHER_HELMET:
                    case LEATHER_CHESTPLATE:
                    case LEATHER_LEGGINGS:
                    case LEATHER_BOOTS:
                        final Color color = AutoWearGiver.parseColor(parts[1]);

                        if (color != null) {
                            final LeatherArmorMeta meta = (LeatherArmorMeta) es.getItemMeta();
                            meta.setColor(color);
                            es.setItemMeta(meta);
                        }
                        break;
                }
            }

            // adjust durability
            if (specialDamage != null) {
                // From 1.13 on, non-damageable items no longer carry a data value. The number is
                // therefore turned into a different material through the legacy mapper, for
                // example wool data 14 to its coloured block.
                if (ItemTags.getAdapter().getVersion() > 12 && es.getType().getMaxDurability() < 1) {
                    final ItemStack esClone = es.clone();

                    es.setType(((LegacyMaterialMapper) ItemTags.getAdapter().getMaterialMapper()).map(es.getType(), specialDamage.byteValue()));

                    // If the mapped type has no meta while the previous one did, switching would
                    // lose the data applied above, so the previous stack is kept.
                    if (esClone.getItemMeta() != null && es.getItemMeta() == null) {
                        // the new type lost the meta, keep the previous item
                        es = esClone;
                    }
                } else {
                    es.setDurability(specialDamage.shortValue());
                }
            }
        }

        return es;
    }

    /**
     * The NBT text also serves as the label in the parse-failure warning.
     */
    static public ItemStack applyNbt(final ItemStack es, final String nbt) {
        return applyNbtData(es, nbt, nbt);
    }

    /**
     * rawIS is used only in the warning text. Null or AIR stacks are returned as they are, because
     * AIR has no meta to apply.
     */
    public static ItemStack applyNbtData(ItemStack es, final String rawNbt, final String rawIS) {
        if (es == null || es.getType() == Material.AIR)
            return es;

        NbtValue nbt;

        // A parse failure is logged and the stack is returned without any NBT, so one bad item
        // string does not stop the load.
        try {
            nbt = ItemTags.getAdapter().parseNbt(rawNbt);
        } catch (InvalidParameterException exc) {
            ConsoleLogger.warn("Failed to parse NBT of \"" + rawIS + "\": " + exc.getMessage());
            return es;
        }

        // The Amount, DisplayName and Lore keys are the custom keys that serialize writes. They
        // are read before the full compound is applied, and are then set through Bukkit meta with
        // colour codes translated.
        if (nbt != null && nbt.getType() == NbtType.COLLECTION_FLAGS) {
            final NmsAdapter adapter = ItemTags.getAdapter();
            final CompoundNbtValue compound = (CompoundNbtValue) nbt;

            // custom key tags
            final EnchantTag customAmount = compound.get("Amount");
            final EnchantTag customDisplayName = compound.get("DisplayName");
            final EnchantTag customLore = compound.get("Lore");

            // apply the nbt to the item stack
            es = ItemTags.getAdapter().applyNbt(es, ItemTags.getAdapter().serializeNbt(compound));

            // Meta is fetched after applyNbt because applyNbt returns the stack that now carries
            // the NBT.
            final ItemMeta meta = es.getItemMeta();

            // apply custom keys
            if (customAmount != null)
                es.setAmount(customAmount.intValue());

            if (customDisplayName != null)
                meta.setDisplayName(AutoWearGiver.colorize(customDisplayName.asString()));

            if (customLore != null)
                meta.setLore(customLore.asStringList().stream().map(s -> AutoWearGiver.colorize(s)).collect(Collectors.toList()));

            // enchantments
            final String nbtEnchTagKey = adapter.getVersion() >= 13 ? "Enchantments" : "ench";
            // Enchantment lists live under "Enchantments" from 1.13 and under "ench" before. The
            // same id/lvl compound layout is read in both cases.
            final EnchantTag enchTags = compound.get(nbtEnchTagKey, NbtType.COLLECTION);

            if (enchTags != null) {
                for (final CompoundNbtValue enchCompound : enchTags.asType(NbtList.class).elementsOf(CompoundNbtValue.class)) {
                    final EnchantTag idTag = enchCompound.get("id");
                    final EnchantTag lvlTag = enchCompound.get("lvl");

                    // An entry missing either key is skipped without a warning.
                    if (idTag == null || lvlTag == null)
                        continue;

                    final Enchantment enchantment = AutoWearGiver.parseEnchantment(idTag.asString());

                    // asInt(1) is passed as the level fallback. The true flag lets the level go
                    // above the vanilla maximum.
                    if (enchantment != null)
                        meta.addEnchant(enchantment, lvlTag.asInt(1), true);
                    else
                        ConsoleLogger.warn("Couldn't parse enchantment with id \"" + idTag.asString() + "\" (it does not exist)");
                }
            }

            es.setItemMeta(meta);
        }

        return es;
    }

    /**
     * Produces "<material>[:<data>][ <nbt>]" in lower case, or the literals "null" and "air". The
     * special forms mirror the cases parseItemSpec reads.
     */
    public static String serialize(final ItemStack es) {
        if (es == null)
            return "null";

        if (es.getType() == Material.AIR)
            return "air";

        String result = null;
        // VersionedMaterial.AIR is the third argument. No case below matches it, so such items go
        // straight to the plain-name form.
        final VersionedMaterial mat = VersionedMaterial.fromMaterial(es.getType(), ItemCategory.ITEM, VersionedMaterial.AIR);

        switch (mat) {
            case POTION:
            case SPLASH_POTION:
            case LINGERING_POTION:
            case TIPPED_ARROW:
                final PotionMeta pMeta = (PotionMeta) es.getItemMeta();

                // Only a single custom effect fits the "type:effect:duration:amplifier" form.
                // Other potions fall through to name and data value.
                if (pMeta.getCustomEffects().size() == 1) {
                    final PotionEffect effect = pMeta.getCustomEffects().get(0);

                    result = es.getType().name().toLowerCase()
                            + ":" + effect.getType().getName().toLowerCase()
                            + ":" + effect.getDuration()
                            + ":" + effect.getAmplifier();
                }
                break;

            case PLAYER_HEAD_ITEM:
                // Only heads that parseItemSpec would mark with data value 3 get the owner suffix.
                if (es.getDurability() == 3)
                    result = es.getType().name().toLowerCase()
                            + ":" + ((SkullMeta) es.getItemMeta()).getOwner();
                break;

            case SPAWNER:
            case LEGACY_MONSTER_EGG:
            case LEGACY_MONSTER_EGGS:
                final EntityType entityType = ItemTags.getAdapter().getEntityType(es);

                if (entityType != null)
                    result = es.getType().name().toLowerCase() + ":" + entityType.name().toLowerCase();
                break;

            case LEATHER_HELMET:
            case LEATHER_CHESTPLATE:
            case LEATHER_LEGGINGS:
            case LEATHER_BOOTS:
                final LeatherArmorMeta lMeta = (LeatherArmorMeta) es.getItemMeta();

                // Undyed armour keeps the plain name. Example: a red helmet becomes
                // "leather_helmet:" plus the colour string from AutoWearGiver.
                if (!lMeta.getColor().equals(Bukkit.getServer().getItemFactory().getDefaultLeatherColor()))
                    result = es.getType().name().toLowerCase()
                            + ":" + AutoWearGiver.serializeColor(lMeta.getColor());
                break;
        }

        if (result == null) {
            // Example: an undamaged "diamond_sword" stays bare, and at durability 5 it becomes
            // "diamond_sword:5". From 1.13 on, a non-damageable item never gets a data suffix.
            if (es.getDurability() == 0 || (ItemTags.getAdapter().getVersion() > 12 && es.getType().getMaxDurability() == 0))
                result = es.getType().name().toLowerCase();
            else
                result = es.getType().name().toLowerCase()
                        + ":" + es.getDurability();
        }

        // The string so far is re-parsed below so that only tag data the spec alone cannot
        // reproduce is written.
        final CompoundNbtValue nbtCompound = ItemTags.getAdapter().getNbt(es);

        // parse nbt tags
        if (nbtCompound != null) {
            EnchantTag customTag = nbtCompound.get("tag", NbtType.COLLECTION_FLAGS);

            if (customTag != null) {
                CompoundNbtValue customCompound = customTag.asType(CompoundNbtValue.class);

                // leave out the tags that the plain parsed item already has
                final EnchantTag baseTag = ItemTags.getAdapter().getNbt(parseItemSpec(result)).get("tag", NbtType.COLLECTION_FLAGS);

                if (baseTag != null)
                    customCompound = customCompound.without(baseTag.asType(CompoundNbtValue.class));

                // If nothing remains after the subtraction, no NBT part is added and the result
                // stays the bare spec.
                if (!customCompound.getValue().isEmpty()) {
                    // take amount, display-name and lore into nbt data
                    final ItemStack esCopy = ItemTags.getAdapter().applyNbt(es, ItemTags.getAdapter().serializeNbt(customCompound));
                    final ItemMeta meta = esCopy.getItemMeta();

                    // Amount is written only inside the NBT part, and only when it differs from 1.
                    if (esCopy.getAmount() != 1)
                        customCompound.add(new EnchantTag("Amount", new IntNbtValue(esCopy.getAmount())));

                    if (meta.hasLore() && !meta.getLore().isEmpty()) {
                        customCompound.add(new EnchantTag("Lore", NbtList.of(meta.getLore())));
                        // Lore and name are moved out of the display compound into the custom
                        // keys. On read they are colorized and set through meta, and the raw
                        // copies would otherwise be applied twice.
                        customCompound.remove("display.Lore");
                    }

                    if (meta.hasDisplayName()) {
                        customCompound.add(new EnchantTag("DisplayName", new StringNbtValue(meta.getDisplayName())));
                        customCompound.remove("display.Name");
                    }

                    // One space separates spec and NBT, and deserialize splits at the '{' that
                    // follows it.
                    result += " " + ItemTags.getAdapter().serializeNbt(customCompound);
                }
            }
        }

        return result;
    }

    /**
     * A null name or stack, or a stack without meta, is returned unchanged.
     */
    public static ItemStack withDisplayName(final ItemStack es, final String name) {
        if (name == null || es == null)
            return es;

        final ItemMeta meta = es.getItemMeta();

        if (meta == null)
            return es;

        meta.setDisplayName(name);
        es.setItemMeta(meta);
        return es;
    }

    /**
     * Returns null when there is no stack or meta, and an empty string when the meta has no name.
     */
    public static String getDisplayName(final ItemStack es) {
        if (es == null || es.getItemMeta() == null)
            return null;

        final ItemMeta meta = es.getItemMeta();

        return meta.getDisplayName() != null ?
                meta.getDisplayName() :
                "";
    }

    public static ItemStack setLore(final ItemStack is, final String... lore) {
        final ItemMeta meta = is.getItemMeta();
        final List<String> oLore = new ArrayList<>();

        for (final String loreEntry : lore)
            if (loreEntry != null)
                oLore.addAll(Arrays.asList(loreEntry.split("\\\\n")));

        // Each entry is split on a literal backslash followed by 'n', so "a\nb" written as text
        // gives two lines. Null entries are skipped, and the old lore is replaced.
        meta.setLore(oLore);
        is.setItemMeta(meta);

        return is;
    }

    public static ItemStack setLoreList(final ItemStack is, final List<String> lore) {
        return setLore(is, lore.toArray(new String[lore.size()]));
    }

    /**
     * Builds existing lines followed by the new ones, then passes them through setLore. Existing
     * lines are therefore split again at any literal "\n".
     */
    public static ItemStack appendLore(final ItemStack is, final String... lore) {
        final ItemMeta meta = is.getItemMeta();

        if (meta == null)
            return is;

        final String[] newLore = new String[lore.length + (meta.getLore() != null ? meta.getLore().size() : 0)];

        if (meta.getLore() != null)
            for (int i = 0; i < meta.getLore().size(); i++)
                newLore[i] = meta.getLore().get(i);

        for (int i = 0; i < lore.length; i++)
            newLore[(meta.getLore() != null ? meta.getLore().size() : 0) + i] = lore[i];

        // A null entry in the new lore is dropped by setLore instead of becoming an empty line.
        return setLore(is, newLore);

    }

    /**
     * Uses only the cached profile. With no cached entry the head is returned without an owner.
     */
    public static ItemStack createPlayerHead(final Player player, final int amount) {
        final ItemStack is = ItemBuilder.build(VersionedMaterial.PLAYER_HEAD_ITEM, amount);
        final PlayerProfile profile = ConfigFiles.playerProfiles.getCached(Either.right(player));

        if (profile == null)
            return is;

        final SkullMeta meta = (SkullMeta) is.getItemMeta();

        ItemTags.getAdapter().setSkullOwner(meta, profile.getSkullData());
        is.setItemMeta(meta);

        return is;
    }

    /**
     * The callback receives a head in both branches, textured only when profile data was found.
     */
    public static void fetchPlayerHead(final UUID uuid, final int amount, final Consumer<ItemStack> callback) {
        ConfigFiles.playerProfiles.fetch(Either.left(uuid), data -> {
            final ItemStack is = ItemBuilder.build(VersionedMaterial.PLAYER_HEAD_ITEM, amount);

            if (!data.isPresent()) {
                callback.accept(is);
                return;
            }

            final SkullMeta meta = (SkullMeta) is.getItemMeta();

            ItemTags.getAdapter().setSkullOwner(meta, data.get().getSkullData());
            is.setItemMeta(meta);

            callback.accept(is);
        });
    }

    public static ItemStack withAmount(final ItemStack is, final int amount) {
        is.setAmount(amount);
        return is;
    }

    /**
     * The lowest five bits select the effect, bit 6 gives the level and bit 64 the extended flag.
     * Example: id 8194 gives effect id 2, level 0 and not extended.
     */
    public static ItemStack withPotionEffectId(ItemStack is, final int id) {
        final PotionEffectInfo potionInfo = PotionEffectInfo.fromId(id & 31);

        if (potionInfo == null || potionInfo.getPotionType() == null)
            return is;

        // The lowest five bits are the potion effect id.
        // 0x01 << 5 - the bit 6 alone, so the extended bit 7 does not raise the level
        int level = (id >> 5) & 1;
        int extended = (id & 64) > 0 ? 1 : 0; // 64 == 0b1000000

        // duration
        int duration = potionInfo.getDuration();

        if (level >= 2)
            duration = (int) (duration * (0.4888F / (level - 1)));

        // Example: an extended id with a base duration of 3600 gets (int)(3600 × 2.666) = 9597.
        if (extended != 0)
            duration = (int) (duration * 2.666F);

        // add
        is = addPotionEffect(is, potionInfo.getPotionType(), duration, level);
        return is;
    }

    /**
     * WATER has no effect and is returned as is. level is passed as the PotionEffect amplifier.
     */
    public static ItemStack addPotionEffect(ItemStack is, PotionType type, int duration, final int level) {
        if (type == PotionType.WATER)
            return is;

        // Instant effects apply once, so their duration is forced to 1.
        if (type.isInstant())
            duration = 1;

        final PotionMeta meta = (PotionMeta) is.getItemMeta();
        final PotionEffectType effectType = type.getEffectType();

        meta.addCustomEffect(new PotionEffect(effectType, duration, level), true);

        // Up to 1.10 the potion's look comes from its data value. Later versions colour the potion
        // through meta instead.
        if (ItemTags.getAdapter().getVersion() <= 10)
            is.setDurability((short) type.getDamageValue());
        else {
            // color meta only exists in newer versions
            try {
                // Reflection keeps this compiling against APIs without PotionMeta.setColor. A
                // failure is printed, and the effect is still stored below.
                PotionMeta.class.getMethod("setColor", Color.class)
                        .invoke(meta, PotionEffectType.class.getMethod("getColor").invoke(effectType));
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        is.setItemMeta(meta);
        return is;
    }

    public static ItemStack addEnchant(final ItemStack es, final Enchantment enchantment, final int level) {
        final ItemMeta meta = es.getItemMeta();

        meta.addEnchant(enchantment, level, true);
        es.setItemMeta(meta);

        return es;
    }

    public static ItemStack addEnchants(final ItemStack es, final Pair<Enchantment, Integer>... enchantments) {
        final ItemMeta meta = es.getItemMeta();

        for (Pair<Enchantment, Integer> enchantment : enchantments)
            meta.addEnchant(enchantment.getKey(), enchantment.getValue(), true);

        es.setItemMeta(meta);

        return es;
    }

    public static void setUnbreakable(final ItemMeta meta, final boolean b) {
        // Up to 1.10 unbreakable is only reachable through the spigot meta; newer versions call
        // ItemMeta.setUnbreakable reflectively.
        if (ItemTags.getAdapter().getVersion() <= 10)
            meta.spigot().setUnbreakable(b);
        else {
            // If the reflective call fails, the error is printed and the meta is left as it was.
            try {
                ItemMeta.class.getMethod("setUnbreakable", boolean.class).invoke(meta, b);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Splits the text on a literal "\n". The first segment becomes the name uncoloured, and the
     * rest becomes lore coloured with defaultColor.
     */
    public static ItemStack setNameAndLore(final ItemStack es, final String text, final ChatColor defaultColor) {
        final String[] lines = text.split("\\\\n");

        final List<String> lore = StringUtil.colorize(
                Arrays.copyOfRange(lines, 1, lines.length), defaultColor);

        // set name
        final ItemMeta meta = es.getItemMeta();
        // Text without a separator gives a single segment, so the item gets that name and an empty
        // lore.
        meta.setDisplayName(lines[0]);
        meta.setLore(lore);
        es.setItemMeta(meta);

        return es;
    }

    /**
     * Potions and golden apples are handled by type. Every other item glows through a hidden dummy
     * enchantment.
     */
    public static ItemStack setGlowing(final ItemStack es, final boolean b) {
        switch (es.getType()) {
            case POTION:
                // Turning glow on adds a one-tick night vision effect. Turning it off leaves a
                // potion as it is.
                if (b)
                    return addPotionEffect(es, PotionType.NIGHT_VISION, 1, 0);
                else
                    return es;

            case GOLDEN_APPLE:
                // Data value 1 selects the enchanted golden apple variant on legacy servers, and 0
                // the plain one.
                es.setDurability((short) (b ? 1 : 0));
                return es;

            default:
                final ItemMeta meta = es.getItemMeta();

                if (meta == null)
                    return es;

                // HIDE_ENCHANTS keeps the DURABILITY level from showing in the tooltip. Both are
                // removed together when glow is turned off.
                if (b) {
                    meta.addEnchant(Enchantment.DURABILITY, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                } else {
                    meta.removeEnchant(Enchantment.DURABILITY);
                    meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
                }

                es.setItemMeta(meta);

                return es;
        }
    }
}
