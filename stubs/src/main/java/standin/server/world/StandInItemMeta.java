// Stand-in server (no Minecraft server can be had here): an item's meta as data (name, lore, enchantments, flags,
// unbreakable, model data, persistent data); the subclasses add what skulls, leather armor, potions, compasses and
// spawn eggs keep.
package standin.server.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.SpawnEggMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.profile.PlayerProfile;

public class StandInItemMeta implements ItemMeta {

    /**
     * Makes the persistent data container of a new meta; the version-specific internals may set it to return their own
     * container kind (the plug-in casts to it).
     */
    public static java.util.function.Supplier<PersistentDataContainer> containerFactory = StandInPersistentDataContainer::new;

    private String displayName;
    private String localizedName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Integer maxStackSize;
    private PersistentDataContainer container;

    public StandInItemMeta() {
    }

    /** Copies the common part of another meta. */
    protected void copyFrom(StandInItemMeta other) {
        displayName = other.displayName;
        localizedName = other.localizedName;
        lore = other.lore == null ? null : new ArrayList<>(other.lore);
        customModelData = other.customModelData;
        enchants = new LinkedHashMap<>(other.enchants);
        flags = flags.isEmpty() && other.flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(other.flags);
        unbreakable = other.unbreakable;
        maxStackSize = other.maxStackSize;
        if (other.container instanceof StandInPersistentDataContainer) {
            // the copy is of the same kind (the internals' own where they set it), its tags copied too
            container = containerFactory.get();
            for (Map.Entry<String, Object> e : ((StandInPersistentDataContainer) other.container).getRaw().entrySet())
                ((StandInPersistentDataContainer) container).getRaw().put(e.getKey(),
                        e.getValue() instanceof net.minecraft.nbt.NBTBase ? ((net.minecraft.nbt.NBTBase) e.getValue()).copy() : e.getValue());
        } else
            container = other.container;
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && localizedName == null && lore == null && customModelData == null && enchants.isEmpty() && flags.isEmpty()
                && !unbreakable && maxStackSize == null && (container == null || container.isEmpty()) && isSpecificEmpty();
    }

    protected boolean isSpecificEmpty() {
        return true;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLocalizedName() {
        return localizedName != null;
    }

    @Override
    public String getLocalizedName() {
        return localizedName;
    }

    @Override
    public void setLocalizedName(String name) {
        localizedName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null)
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(ench);
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel()))
            return false;
        final Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench) != null;
    }

    @Override
    public void removeEnchantments() {
        enchants.clear();
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags)
            flags.remove(flag);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags));
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean hasMaxStackSize() {
        return maxStackSize != null;
    }

    @Override
    public int getMaxStackSize() {
        if (maxStackSize == null)
            throw new IllegalStateException("We don't have max_stack_size! Check hasMaxStackSize first!");
        return maxStackSize;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        // Any value is stored here, whereas Bukkit rejects a size below 1 or above 99.
        maxStackSize = max;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        if (container == null)
            container = containerFactory.get();
        return container;
    }

    @Override
    public Spigot spigot() {
        return new Spigot(this);
    }

    @Override
    public StandInItemMeta clone() {
        try {
            final StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.copyFrom(this);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    protected Object[] specific() {
        return new Object[0];
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StandInItemMeta) || obj.getClass() != getClass())
            return false;
        final StandInItemMeta o = (StandInItemMeta) obj;
        return Objects.equals(displayName, o.displayName) && Objects.equals(localizedName, o.localizedName) && Objects.equals(lore, o.lore)
                && Objects.equals(customModelData, o.customModelData) && enchants.equals(o.enchants) && flags.equals(o.flags)
                && unbreakable == o.unbreakable && Objects.equals(maxStackSize, o.maxStackSize)
                && Objects.equals(container == null || container.isEmpty() ? null : container,
                        o.container == null || o.container.isEmpty() ? null : o.container)
                && java.util.Arrays.equals(specific(), o.specific());
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchants, flags, unbreakable) * 31 + java.util.Arrays.hashCode(specific());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{displayName=" + displayName + ",lore=" + lore + ",enchants=" + enchants + ",flags=" + flags
                + (unbreakable ? ",unbreakable" : "") + "}";
    }

    /** A skull's owner. */
    public static class Skull extends StandInItemMeta implements SkullMeta {

        private String owner;
        private PlayerProfile profile;

        @Override
        protected boolean isSpecificEmpty() {
            return owner == null && profile == null;
        }

        @Override
        protected Object[] specific() {
            return new Object[] { owner, profile };
        }

        @Override
        public String getOwner() {
            return owner != null ? owner : profile != null ? profile.getName() : null;
        }

        @Override
        public boolean hasOwner() {
            return owner != null || profile != null;
        }

        @Override
        public boolean setOwner(String owner) {
            // Always accepts the name here, whereas CraftBukkit returns false and keeps the old
            // owner for a name longer than 16 characters.
            this.owner = owner;
            this.profile = null;
            return true;
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            final String name = getOwner();
            return name == null ? null : Bukkit.getOfflinePlayer(name);
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            // Only the name is kept, so the player's UUID is lost; CraftBukkit keeps a profile
            // with both.
            this.owner = owner == null ? null : owner.getName();
            this.profile = null;
            return true;
        }

        @Override
        public PlayerProfile getOwnerProfile() {
            return profile;
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            this.profile = profile;
            this.owner = null;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }
    }

    /** Leather armor's colour. */
    public static class LeatherArmor extends StandInItemMeta implements LeatherArmorMeta {

        /** The colour of undyed leather. */
        public static final Color DEFAULT_LEATHER_COLOR = Color.fromRGB(0xA06540);

        private Color color;

        @Override
        protected boolean isSpecificEmpty() {
            return color == null;
        }

        @Override
        protected Object[] specific() {
            return new Object[] { color };
        }

        @Override
        public Color getColor() {
            return color == null ? DEFAULT_LEATHER_COLOR : color;
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public LeatherArmor clone() {
            return (LeatherArmor) super.clone();
        }
    }

    /** A potion's base type, custom effects and colour. */
    public static class Potion extends StandInItemMeta implements PotionMeta {

        private PotionType baseType;
        private List<PotionEffect> effects = new ArrayList<>();
        private Color color;

        @Override
        protected void copyFrom(StandInItemMeta other) {
            super.copyFrom(other);
            if (other instanceof Potion)
                effects = new ArrayList<>(((Potion) other).effects);
        }

        @Override
        protected boolean isSpecificEmpty() {
            return baseType == null && effects.isEmpty() && color == null;
        }

        @Override
        protected Object[] specific() {
            return new Object[] { baseType, effects, color };
        }

        @Override
        public void setBasePotionType(PotionType type) {
            baseType = type;
        }

        @Override
        public PotionType getBasePotionType() {
            return baseType;
        }

        @Override
        public boolean hasCustomEffects() {
            return !effects.isEmpty();
        }

        @Override
        public List<PotionEffect> getCustomEffects() {
            return Collections.unmodifiableList(new ArrayList<>(effects));
        }

        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            for (int i = 0; i < effects.size(); i++) {
                if (effects.get(i).getType().equals(effect.getType())) {
                    if (!overwrite)
                        return false;
                    effects.set(i, effect);
                    return true;
                }
            }
            effects.add(effect);
            return true;
        }

        @Override
        public boolean removeCustomEffect(PotionEffectType type) {
            return effects.removeIf(e -> e.getType().equals(type));
        }

        @Override
        public boolean hasCustomEffect(PotionEffectType type) {
            for (PotionEffect effect : effects)
                if (effect.getType().equals(type))
                    return true;
            return false;
        }

        @Override
        public boolean clearCustomEffects() {
            final boolean had = !effects.isEmpty();
            effects.clear();
            return had;
        }

        @Override
        public boolean hasColor() {
            return color != null;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public Potion clone() {
            return (Potion) super.clone();
        }
    }

    /** A compass's lodestone. */
    public static class Compass extends StandInItemMeta implements CompassMeta {

        private Location lodestone;
        private boolean tracked;

        @Override
        protected boolean isSpecificEmpty() {
            return lodestone == null && !tracked;
        }

        @Override
        protected Object[] specific() {
            return new Object[] { lodestone, tracked };
        }

        @Override
        public boolean hasLodestone() {
            return lodestone != null;
        }

        @Override
        public Location getLodestone() {
            return lodestone == null ? null : lodestone.clone();
        }

        @Override
        public void setLodestone(Location lodestone) {
            this.lodestone = lodestone == null ? null : lodestone.clone();
        }

        @Override
        public boolean isLodestoneTracked() {
            return tracked;
        }

        @Override
        public void setLodestoneTracked(boolean tracked) {
            this.tracked = tracked;
        }

        @Override
        public Compass clone() {
            return (Compass) super.clone();
        }
    }

    /** A spawn egg's entity type. */
    public static class SpawnEgg extends StandInItemMeta implements SpawnEggMeta {

        private EntityType spawnedType;

        @Override
        protected boolean isSpecificEmpty() {
            return spawnedType == null;
        }

        @Override
        protected Object[] specific() {
            return new Object[] { spawnedType };
        }

        @Override
        public EntityType getSpawnedType() {
            return spawnedType;
        }

        @Override
        public void setSpawnedType(EntityType type) {
            spawnedType = type;
        }

        @Override
        public SpawnEgg clone() {
            return (SpawnEgg) super.clone();
        }
    }
}
