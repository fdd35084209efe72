// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the registries of the game's content (filled from Bukkit's materials and entity types).
package net.minecraft.core.registries;

import net.minecraft.core.IRegistry;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.TileEntityTypes;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public class BuiltInRegistries {

    /** Blocks. */
    public static final IRegistry<Block> e = new IRegistry<>();
    /** Entity types. */
    public static final IRegistry<EntityTypes<?>> f = new IRegistry<>();
    /** Items. */
    public static final IRegistry<Item> g = new IRegistry<>();
    /** Block entity types. */
    public static final IRegistry<TileEntityTypes<?>> j = new IRegistry<>();

    static {
        // Bukkit's non-legacy materials and entity types that have a key fill these, not the
        // game's own content.
        e.register(MinecraftKey.a("air"), Block.AIR);

        for (Material material : Material.values()) {
            if (material.isLegacy() || material.getKey() == null)
                continue;

            final MinecraftKey key = MinecraftKey.a(material.getKey().toString());

            if (material.isBlock() && !e.d(key))
                e.register(key, new Block(key.a()));
            if (material.isItem())
                g.register(key, new Item(key));
        }

        for (EntityType type : EntityType.values()) {
            if (type.getKey() == null)
                continue;

            final MinecraftKey key = MinecraftKey.a(type.getKey().toString());

            f.register(key, type == EntityType.PLAYER ? EntityTypes.PLAYER : new EntityTypes<>(key, type.isAlive()));
        }
    }

    /**
     * These stay null, whereas each field of the game's class holds a registry.
     */
    public static IRegistry.Any h;
    public static IRegistry.Any c;
    public static IRegistry<TileEntityTypes<?>> k;
}
