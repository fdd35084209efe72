/*
 * Static helpers that build, modify, compare and serialize Bukkit item stacks, switching behaviour
 * on the running server version number. fromString parses a text key of the form name-or-id,
 * optional colon-separated data, and an optional NBT part starting at the first '{', and
 * toKeyString writes items back in that same form. The dye, lore, display-name, potion and enchant
 * helpers mostly change the given stack in place and return it, so calls can be chained.
 * createPlayerSkull caches a player's skin texture in their PlayerProperties with a time-based
 * refresh.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemKind;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.versions.VersionAdapter;
import de.ralvoria.bedwars.versions.Version;
import de.ralvoria.bedwars.versions.PotionEffectMapping;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public class ItemUtil {

    /**
     * A null team leaves the item untouched; otherwise the team's dye colour is applied through
     * dye.
     */
    public static ItemStack dyeForTeam(ItemStack item, @Nullable Team team){
        if(team == null)
            return item;

        return dye(item, team.getDyeColor());
    }

    /**
     * Changes the passed stack and returns that same instance. Leather armour is coloured through
     * its meta, while other items are swapped for the coloured variant of their BedwarsMaterial's
     * data type; items with no such variant come back unchanged.
     */
    public static ItemStack dye(ItemStack item, DyeColor color){
        switch(item.getType()){
            case LEATHER_HELMET:
            case LEATHER_CHESTPLATE:
            case LEATHER_LEGGINGS:
            case LEATHER_BOOTS:

                final LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();

                meta.setColor(color.getColor());
                item.setItemMeta(meta);

                break;

            default:
                final BedwarsMaterial material = BedwarsMaterial.findByMaterial(item.getType(), ItemKind.ITEM);

                if(material == null || material.getData() == null)
                    return item; // no compatible dyable item found

                // Only the type and, on version 12 or lower, the durability are copied from the
                // new stack, because older versions keep the colour in the data value.
                final ItemStack newStack = ItemStackFactory.create(BedwarsMaterial.getByColor(material.getData().getType(), color));

                item.setType(newStack.getType());

                if(Version.getCurrent().getVersionNumber() <= 12)
                    item.setDurability(newStack.getDurability());
        }

        return item;
    }

    /**
     * Only type and durability are compared, so names, lore and enchants are ignored; on versions
     * below 13, spawn eggs must also hold the same entity type.
     */
    public static boolean isSimilar(ItemStack is1, ItemStack is2){
        if(is1 == null || is2 == null)
            return false;

        if(is1.getType() != is2.getType() || is1.getDurability() != is2.getDurability())
            return false;

        if(Version.getCurrent().getVersionNumber() < 13 && is1.getType() == Material.MONSTER_EGG){ // get type
            if(Version.getCurrent().getEntityType(is1) == Version.getCurrent().getEntityType(is2))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Spaces are removed only from the part before '{', and the NBT part keeps its spaces.
     * Example: "wool:14" sets the wool type, then data value 14 is applied by the general data
     * step below.
     */
    public static ItemStack fromString(String string){
        int nbtOffset = string.indexOf('{');

        final String[] splits = (nbtOffset >= 0 ? string.substring(0, nbtOffset).replace(" ", "") : string).split("\\:");
        final String head = splits[0]; // material / name
        // Starts as one stone, so a name that matches neither a Material nor a supported
        // BedwarsMaterial yields stone rather than null; only an unknown numeric id returns null.
        ItemStack item = new ItemStack(Material.STONE, 1);

        // get base
        if(!BedwarsUtil.isInteger(head)){
            // get by material
            final Material material = Materials.findByName(head);

            if(material != null){
                item.setType(material);
            }else{
                final BedwarsMaterial data = BedwarsMaterial.findByName(head);

                if(data != null && data.isSupported())
                    item = ItemStackFactory.create(data);
            }

        }else{
            // from id

            final Material material = Version.getCurrent().getVersionNumber() <= 12 ?
                    Material.getMaterial(Integer.valueOf(head)) :
                    ((VersionAdapter) Version.getCurrent().getAdapter()).getMaterialById(Integer.valueOf(head));

            if(material == null)
                return null;

            item.setType(material);
        }

        // The second part is read per material kind: entity name for eggs and spawners, colour
        // name for leather armour, potion details for potions, owner name for player heads.
        if(splits.length >= 2){
            // get additional data

            final BedwarsMaterial material = BedwarsMaterial.findByMaterial(item.getType(), ItemKind.ITEM);

            if(material != null){
                switch(material){
                    case LEGACY_MOB_SPAWNER: // legacy spawner
                    case LEGACY_MONSTER_EGG: // legacy egg
                    case LEGACY_MONSTER_EGGS: // legacy egg

                        final EntityType egg = EntityUtil.getEntityType(splits[1]);

                        if(egg != null)
                            item = Version.getCurrent().setEntityType(item, egg);

                        break;

                    case LEATHER_HELMET:
                    case LEATHER_CHESTPLATE:
                    case LEATHER_LEGGINGS:
                    case LEATHER_BOOTS:

                        final Color color = EntityUtil.colorByName(splits[1]);

                        if(color != null)
                            item = dye(item, DyeColor.getByColor(color));

                        break;

                    case POTION:
                    case SPLASH_POTION:
                    case LINGERING_POTION:

                        // Four parts mean type, seconds and amplifier in that order, e.g.
                        // "potion:speed:30:1" gives speed for 30 with amplifier 1; a non-numeric
                        // value logs an error and leaves the potion without an effect.
                        if(splits.length >= 4){

                            if(!BedwarsUtil.isInteger(splits[2]) || !BedwarsUtil.isInteger(splits[3])){
                                Logger.error("Error occured during potion parsing: Amplifier or seconds isn't a valid number");
                                break;
                            }

                            final int seconds = Integer.parseInt(splits[2]);
                            final int amplifier = Integer.parseInt(splits[3]);
                            final PotionType type = EntityUtil.potionTypeByName(splits[1]);

                            if(type != null){
                                item = addPotionEffect(item, type, seconds, amplifier);
                            }else{
                                Logger.error("Error occured during potion parsing: Unknown potion type '" + splits[1] + "'");
                            }

                            break;
                        }

                        // With fewer parts a numeric value is taken as a legacy potion data value
                        // for plain potions, or as raw durability for splash and lingering ones.
                        if(BedwarsUtil.isInteger(splits[1])){
                            final int old = Integer.parseInt(splits[1]);

                            if(item.getType() == Material.POTION)
                                item = applyPotionData(item, old);
                            else
                                item.setDurability((short) (int) Integer.valueOf(splits[1]));
                        }

                        break;

                    case PLAYER_HEAD_ITEM:

                        // Shorter owner names are skipped; data value 3 marks the legacy
                        // player-head variant.
                        if(splits[1].length() >= 3){
                            final SkullMeta meta = (SkullMeta) item.getItemMeta();

                            item.setDurability((short) 3);
                            meta.setOwner(splits[1]);

                            item.setItemMeta(meta);
                        }

                        break;
                }
            }

            // Runs for every material, including the kinds handled above, whenever the second part
            // is an integer.
            if(BedwarsUtil.isInteger(splits[1])){
                final int old = Integer.parseInt(splits[1]);

                // on newer versions the legacy data value selects a material variant
                if(Version.getCurrent().getVersionNumber() > 12 && item.getType().getMaxDurability() < 1){
                    // The clone lets the change be undone: if the data variant has no item meta
                    // while the original had one, the original stack is kept.
                    final ItemStack clone = item.clone();

                    item.setType(((VersionAdapter) Version.getCurrent().getAdapter()).getMaterialWithData(item.getType(), (byte) old));

                    if(clone.getItemMeta() != null && item.getItemMeta() == null)
                        item = clone;

                }else{
                    item.setDurability((short) old);
                }
            }
        }

        // A parse failure is only logged, so the item built so far is still returned without NBT.
        if(nbtOffset >= 0){
            // get nbt data

            final String nbtData = string.substring(nbtOffset);

            try{
                item = Version.getCurrent().applyNbt(item, nbtData);
            }catch(InvalidParameterException e){
                Logger.error("Failed to parse NBT of \"" + string + "\": " + e.getMessage());
            }
        }

        return item;
    }

    /**
     * Produces the inverse of fromString: lower-case material name, an optional ":data" part and
     * an optional " {nbt}" suffix, which fromString reads back because it strips spaces before
     * '{'.
     */
    public static String toKeyString(ItemStack item){
        if(item == null)
            return "null";

        String ret = null;

        // AIR is the fallback, so the switch always gets a non-null value, and unmatched kinds
        // fall through to the generic form below.
        final BedwarsMaterial material = BedwarsMaterial.findByMaterial(item.getType(), ItemKind.ITEM, BedwarsMaterial.AIR);

        switch(material){
            case LEGACY_MOB_SPAWNER: // legacy spawner
            case LEGACY_MONSTER_EGG:
            case LEGACY_MONSTER_EGGS: { // legacy egg

                final EntityType et = Version.getCurrent().getEntityType(item);

                if(et != null)
                    ret = item.getType().name().toLowerCase() + ":" + et.name().toLowerCase();

                break;
            }

            case LEATHER_HELMET:
            case LEATHER_CHESTPLATE:
            case LEATHER_LEGGINGS:
            case LEATHER_BOOTS: {

                final LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();

                // The default leather colour is not written, so undyed armour gets the plain
                // material name.
                if(!meta.getColor().equals(Bukkit.getServer().getItemFactory().getDefaultLeatherColor()))
                    ret = item.getType().name().toLowerCase() + ":" + EntityUtil.colorToString(meta.getColor());

                break;
            }

            case POTION:
            case SPLASH_POTION:
            case LINGERING_POTION: {

                final PotionMeta meta = (PotionMeta) item.getItemMeta();

                // Only a potion with exactly one custom effect is written as
                // type:duration:amplifier; others use the generic form.
                if(meta.getCustomEffects().size() == 1){
                    final PotionEffect effect = meta.getCustomEffects().get(0);

                    ret = item.getType().name().toLowerCase() + ":" + effect.getType().getName().toLowerCase() + ":" + effect.getDuration() + ":" + effect.getAmplifier();
                }

                break;
            }

            case PLAYER_HEAD_ITEM: {

                if(item.getDurability() == 3)
                    ret = item.getType().name().toLowerCase() + ":" + ((SkullMeta) item.getItemMeta()).getOwner();

                break;
            }
        }

        if(ret == null){
            // Durability is left out when it is zero, or on versions above 12 when the material
            // cannot take damage, so "stone" rather than "stone:0".
            if(item.getDurability() == 0 || (Version.getCurrent().getVersionNumber() > 12 && item.getType().getMaxDurability() == 0)){
                ret = item.getType().name().toLowerCase();

            }else{ // custom durability
                ret = item.getType().name().toLowerCase() + ":" + item.getDurability();
            }
        }

        final String nbtString = Version.getCurrent().getNbtString(item);

        if(nbtString != null)
            ret += " " + nbtString;

        return ret;
    }

    /**
     * A null item or name, or an item without meta, is returned as is.
     */
    public static ItemStack withDisplayName(ItemStack item, String displayName){
        if(displayName == null || item == null)
            return item;

        final ItemMeta meta = item.getItemMeta();

        if(meta == null)
            return item;

        meta.setDisplayName(displayName);
        item.setItemMeta(meta);

        return item;
    }

    /**
     * Returns null when there is no item or meta, and an empty string when the meta has no display
     * name set.
     */
    public static String getDisplayName(ItemStack item){
        if(item == null || item.getItemMeta() == null)
            return null;

        final ItemMeta meta = item.getItemMeta();

        return meta.getDisplayName() != null ? meta.getDisplayName() : "";
    }

    /**
     * Adds str to the end of the current display name.
     */
    public static ItemStack appendDisplayName(ItemStack item, String str){
        if(str == null)
            return item;

        final ItemMeta meta = item.getItemMeta();

        if(meta == null)
            return item;

        meta.setDisplayName(meta.getDisplayName() + str);
        item.setItemMeta(meta);

        return item;
    }

    /**
     * Replaces the whole lore. Each entry is split at a literal backslash followed by 'n', so
     * "a\nb" typed as text becomes two lines; null entries are dropped.
     */
    public static ItemStack setLore(ItemStack item, String... lore){
        final ItemMeta meta = item.getItemMeta();
        final List<String> parsedLore = new ArrayList<>();

        for(String str : lore){
            if(str != null)
                parsedLore.addAll(Arrays.asList(str.split("\\\\n")));
        }

        meta.setLore(parsedLore);
        item.setItemMeta(meta);

        return item;
    }

    public static ItemStack setLore(ItemStack item, List<String> lore){
        return setLore(item, lore.toArray(new String[lore.size()]));
    }

    /**
     * Existing lore lines come first, then the new ones; the merged array goes through setLore, so
     * old lines are split at literal "\n" again as well.
     */
    public static ItemStack appendLore(ItemStack item, String... more){
        final ItemMeta meta = item.getItemMeta();

        if(meta == null)
            return item;

        final String[] nLore = new String[more.length + (meta.getLore() != null ? meta.getLore().size() : 0)];

        if(meta.getLore() != null){
            for(int i = 0; i < meta.getLore().size(); i++)
                nLore[i] = meta.getLore().get(i);
        }

        for(int i = 0; i < more.length; i++)
            nLore[(meta.getLore() != null ? meta.getLore().size() : 0) + i] = more[i];

        return setLore(item, nLore);
    }

    public static ItemStack appendLore(ItemStack item, List<String> more){
        return appendLore(item, more.toArray(new String[more.size()]));
    }

    public static ItemStack createSkull(String name, int amount){
        final ItemStack item = ItemStackFactory.create(BedwarsMaterial.PLAYER_HEAD_ITEM, amount);
        final SkullMeta meta = (SkullMeta) item.getItemMeta();

        meta.setOwner(name);
        item.setItemMeta(meta);

        return item;
    }

    /**
     * Returns a plain head when the properties are not loaded yet; the load started here has an
     * empty callback, so a later call is the one that finds them.
     */
    public static ItemStack createPlayerSkull(Player player, int amount){
        final ItemStack item = ItemStackFactory.create(BedwarsMaterial.PLAYER_HEAD_ITEM, amount);
        final Optional<PlayerProperties> profileOptional = PlayerProperties.findByPlayer(player);

        if(!profileOptional.isPresent()){
            PlayerProperties.load(player, profile -> {
            });

            return item;
        }

        final PlayerProperties profile = profileOptional.get();
        // Refresh intervals in milliseconds: one hour when a texture is already cached, ten
        // minutes when none is.
        final long intervalEmptyCache = 3600000;
        final long intervalNoCache = 600000;

        final String lastUpdateString = profile.get("bedwars:skin_texture_last_update").orElse(null);
        // A missing or non-numeric timestamp stays at -1, so the check below always triggers a
        // refresh.
        long lastUpdate = -1;

        if(lastUpdateString != null && BedwarsUtil.isLong(lastUpdateString))
            lastUpdate = Long.parseLong(lastUpdateString);

        final String skinTextureJson = profile.get("bedwars:skin_texture").orElse(null);
        String texture = null;

        // The timestamp is updated even when no texture could be fetched, which holds off the next
        // attempt for the full interval.
        if(lastUpdate + (skinTextureJson != null ? intervalEmptyCache : intervalNoCache) < System.currentTimeMillis()){
            final String[] skinTexture = Version.getCurrent().getSkinTexture(player);

            if(skinTexture != null){
                final JsonObject json = new JsonObject();

                json.addProperty("value", texture = skinTexture[0]);
                json.addProperty("signature", skinTexture[1]);

                profile.set("bedwars:skin_texture", json.toString());
            }

            profile.set("bedwars:skin_texture_last_update", String.valueOf(System.currentTimeMillis()));
        }

        // With no fresh texture, the stored JSON's "value" is used even if it is stale; no stored
        // JSON, or JSON that fails to parse, gives a head without texture.
        if(texture == null){
            if(skinTextureJson == null)
                return item;

            try{
                texture = BedwarsUtil.gson.fromJson(skinTextureJson, JsonObject.class).get("value").getAsString();
            }catch(Exception e){
                e.printStackTrace();
                return item;
            }
        }

        final SkullMeta meta = (SkullMeta) item.getItemMeta();

        Version.getCurrent().setSkullTexture(meta, texture);
        item.setItemMeta(meta);

        return item;
    }

    public static ItemStack setAmount(ItemStack item, int amount){
        item.setAmount(amount);

        return item;
    }

    // decodes a legacy potion data value into a custom effect
    public static ItemStack applyPotionData(ItemStack item, int cdata){
        // The low five bits, cdata & 0x1F, select the effect mapping; unknown ids or mappings
        // without a potion type leave the item unchanged.
        final PotionEffectMapping mapping = PotionEffectMapping.fromId(cdata & 0x1F);

        if(mapping == null || mapping.getPotionType() == null)
            return item;

        // Only bit 0x20 is taken as the level, so the upgrade bit 0x40 does not change it.
        // Example: cdata 0x42 gives id 2, level 0 and upgrade true.
        final int level = (cdata >> 5) & 0x01;
        final boolean upgrade = (cdata & 0x40) > 0;

        int seconds = mapping.getDuration();

        if(level >= 2)
            seconds = (int) (seconds * (0.4888f / (level - 1)));

        if(upgrade)
            seconds = (int) (seconds * 2.666f);

        item = addPotionEffect(item, mapping.getPotionType(), seconds, level);

        return item;
    }

    /**
     * Water adds nothing and instant types get a duration of 1. The effect is added with overwrite
     * on, so it replaces an existing effect of the same type.
     */
    public static ItemStack addPotionEffect(ItemStack item, PotionType type, int seconds, int level){
        if(type == PotionType.WATER)
            return item;

        if(type.isInstant())
            seconds = 1;

        final PotionMeta meta = (PotionMeta) item.getItemMeta();
        final PotionEffectType pType = type.getEffectType();

        meta.addCustomEffect(new PotionEffect(pType, seconds, level), true);

        // Above version 10 the potion colour is copied from the effect type through reflection,
        // and any failure is only printed; older versions mark the potion type through the damage
        // value instead.
        if(Version.getCurrent().getVersionNumber() > 10){
            try{
                PotionMeta.class
                    .getMethod("setColor", Color.class)
                    .invoke(meta, PotionEffectType.class.getMethod("getColor").invoke(pType));
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            item.setDurability((short) type.getDamageValue());
        }

        item.setItemMeta(meta);

        return item;
    }

    /**
     * The true flag lets levels go past the enchantment's normal maximum; existing enchantments of
     * the same kind are replaced.
     */
    public static ItemStack addEnchants(ItemStack item, Map<Enchantment, Integer> enchants){
        ItemMeta meta = item.getItemMeta();

        for(Map.Entry<Enchantment, Integer> entry : enchants.entrySet())
            meta.addEnchant(entry.getKey(), entry.getValue(), true);

        item.setItemMeta(meta);

        return item;
    }

    /**
     * Returns the meta's lore as is, which can be null when the item has none.
     */
    public static List<String> getLore2(ItemStack item){
        return item.getItemMeta().getLore();
    }

    public static void setUnbreakable2(ItemMeta meta, boolean unbreakable){
        // Up to version 10 the unbreakable flag is set through the spigot meta; newer versions use
        // the ItemMeta setter through reflection.
        if(Version.getCurrent().getVersionNumber() <= 10)
            meta.spigot().setUnbreakable(unbreakable);
        else
            try{
                ItemMeta.class.getMethod("setUnbreakable", boolean.class).invoke(meta, unbreakable);
            }catch(Exception e){
                e.printStackTrace();
            }
    }

}
