// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a world: its blocks and entities.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPosition;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.chunk.Chunk;

import org.bukkit.Material;

public abstract class World {

    private final org.bukkit.World world;
    private final ResourceKey<World> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    protected World(org.bukkit.World world) {
        this.world = world;
        this.dimension = ResourceKey.a(MinecraftKey.a("dimension"), MinecraftKey.a(world.getName().toLowerCase(java.util.Locale.ROOT)));
    }

    /** The Bukkit world. */
    public org.bukkit.World getWorld() {
        return world;
    }

    /** The dimension key. */
    public ResourceKey<World> aj() {
        return dimension;
    }

    /** The block state at the position. */
    public IBlockData a_(BlockPosition pos) {
        final Material type = world.getBlockAt(pos.u(), pos.v(), pos.w()).getType();
        final Block block = BuiltInRegistries.e.<Block>b(MinecraftKey.a(type.getKey().toString())).orElse(null);

        return block != null ? block.<IBlockData>m() : Block.AIR.<IBlockData>m();
    }

    /** Sets the block state at the position. */
    public boolean a(BlockPosition pos, IBlockData state, int flags) {
        final Material type = Material.matchMaterial(BuiltInRegistries.e.b(state.b()).toString());

        if (type == null)
            return false;

        world.getBlockAt(pos.u(), pos.v(), pos.w()).setType(type, (flags & 1) != 0);
        return true;
    }

    /** Tells clients that the block changed; the stand-in has no clients to tell. */
    public void a(BlockPosition pos, IBlockData oldState, IBlockData newState, int flags) {
    }

    /** The block entity at the position; the stand-in world keeps none. */
    public TileEntity c_(BlockPosition pos) {
        // Always null here; the server's world gives the block entity at the position.
        return null;
    }

    /** The chunk at those chunk coordinates. */
    public Chunk d(int chunkX, int chunkZ) {
        return new Chunk(this, chunkX, chunkZ);
    }

    /** The index of the chunk section that holds that block height. */
    public int f(int y) {
        return (y >> 4) - (world.getMinHeight() >> 4);
    }

    /** The index of the chunk section of that block height (older name). */
    public int e(int y) {
        return f(y);
    }

    /** Adds an entity (and its Bukkit side to the Bukkit world). */
    public boolean e(Entity entity) {
        final org.bukkit.entity.Entity bukkit = entity.getBukkitEntity();

        if (bukkit != null && !(bukkit instanceof org.bukkit.entity.Player) && world instanceof standin.server.StandInWorld)
            ((standin.server.StandInWorld) world).addEntity(bukkit);

        track(entity);
        return true;
    }

    /** Keeps the entity in this world's list, by id. */
    public void track(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    /** The entity of that id, or null. */
    public Entity a(int id) {
        return entities.get(id);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public static <T> T getTileEntity(Object... args) {
        return null;
    }
    public static net.minecraft.world.level.block.state.IBlockData getType(Object... args) {
        return null;
    }
    public static net.minecraft.world.level.chunk.Chunk getChunkAt(Object... args) {
        return null;
    }

    public static <T> T e(Object... args) {
        return null;
    }
}
