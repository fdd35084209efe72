// Stand-in server (no Minecraft server can be had here): a block position of a world; reads and writes the world's map.
package standin.server.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

import standin.server.StandInWorld;

/**
 * Addresses one block position of a StandInWorld and forwards reads and writes of type, data,
 * block data and biome to that world's per-position map, so two instances for one position see the
 * same block.
 */
public class StandInBlock extends StandInMetadatable implements Block {

    private final StandInWorld world;
    private final int x, y, z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    protected String metadataKey() {
        return "block:" + world.getName() + ":" + x + ":" + y + ":" + z;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Location getLocation(Location loc) {
        if (loc != null) {
            loc.setWorld(world);
            loc.setX(x);
            loc.setY(y);
            loc.setZ(z);
            loc.setYaw(0);
            loc.setPitch(0);
        }
        return loc;
    }

    @Override
    public Material getType() {
        return world.getType(x, y, z);
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored: the server updates neighbouring blocks when it is true, while
        // this stub only writes the type.
        world.setType(x, y, z, type);
    }

    @Override
    @Deprecated
    public int getTypeId() {
        return getType().getId();
    }

    @Override
    @Deprecated
    public boolean setTypeIdAndData(int type, byte data, boolean applyPhysics) {
        final Material[] materials = Material.values();
        if (type < 0 || type >= materials.length)
            return false;
        world.setType(x, y, z, materials[type]);
        setData(data);
        return true;
    }

    @Override
    @Deprecated
    public byte getData() {
        final StandInWorld.BlockEntry entry = world.getEntry(x, y, z);
        return entry == null ? 0 : entry.data;
    }

    @Override
    @Deprecated
    public void setData(byte data) {
        world.entry(x, y, z).data = data;
    }

    @Override
    @Deprecated
    public void setData(byte data, boolean applyPhysics) {
        setData(data);
    }

    @Override
    public BlockData getBlockData() {
        final StandInWorld.BlockEntry entry = world.getEntry(x, y, z);
        return entry == null ? StandInBlockData.of(Material.AIR) : entry.blockData.clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        // applyPhysics is ignored here as well, so no neighbour updates follow.
        world.setBlockData(x, y, z, data);
    }

    @Override
    public BlockState getState() {
        return StandInBlockState.of(this);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    @Override
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public BlockFace getFace(Block block) {
        for (BlockFace face : BlockFace.values())
            if (x + face.getModX() == block.getX() && y + face.getModY() == block.getY() && z + face.getModZ() == block.getZ())
                return face;
        return null;
    }

    @Override
    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    @Override
    public void setBiome(Biome bio) {
        world.setBiome(x, y, z, bio);
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        final Material type = getType();
        return type == Material.WATER || type == Material.LAVA || type == Material.STATIONARY_WATER || type == Material.STATIONARY_LAVA;
    }

    @Override
    public boolean breakNaturally() {
        if (isEmpty())
            return false;
        for (ItemStack drop : getDrops())
            world.dropItemNaturally(getLocation(), drop);
        setType(Material.AIR);
        return true;
    }

    @Override
    public Collection<ItemStack> getDrops() {
        final List<ItemStack> drops = new ArrayList<>();
        final Material type = getType();
        // Gives one item of the block's own type, unlike the server, where loot tables decide
        // (stone drops cobblestone, for example).
        if (!type.isAir() && type.isItem())
            drops.add(new ItemStack(type));
        return drops;
    }

    @Override
    public Collection<ItemStack> getDrops(ItemStack tool) {
        // The tool is ignored, while on the server it can change or remove the drops.
        return getDrops();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Block))
            return false;
        final Block other = (Block) obj;
        return other.getX() == x && other.getY() == y && other.getZ() == z && world.equals(other.getWorld());
    }

    @Override
    public int hashCode() {
        return ((y << 24 ^ x) << 12 ^ z) ^ world.hashCode();
    }

    @Override
    public String toString() {
        return "StandInBlock{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
