/*
 * Stores one arena block as an immutable record and moves it between a live world, a byte stream
 * and a shifted copy. of() captures a block from the world, write() and read() use the same field
 * order, withOffset() shifts a record sideways, and apply() places it again. A stream holds any
 * number of block records and ends with one end marker. read() turns that marker's false flag back
 * into createEndMarker().
 */
package de.ralvoria.bedwars;

import java.io.IOException;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/**
 * One saved block of an arena: its world position, its material with the legacy data value and,
 * from 1.13 on, its full block data string. The end marker holds no block and tells a reader that
 * no records follow.
 */
public class BlockRecord {

    @Getter private final int x, y, z;
    @Getter private final Material material;
    @Getter private final byte legacyData;
    @Getter private final String blockData;

    public BlockRecord(int x, int y, int z, Material material, byte legacyData, String blockData) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.material = material;
        this.legacyData = legacyData;
        this.blockData = blockData;
    }

    /**
     * A null material marks the end marker. read() never returns a null material for a real block,
     * because an unknown name throws.
     */
    public boolean isEndMarker() {
        return this.material == null;
    }

    /**
     * Places the block in the given world, without physics.
     */
    public void apply(World world) {
        if (isEndMarker())
            throw new IllegalStateException("The end marker can't be placed");

        final Block block = world.getBlockAt(this.x, this.y, this.z);

        // Block data is used only when the record has it and the server is 1.13 or newer. A record
        // saved without it, for example on an older server, falls back to the material and the
        // legacy data value.
        if (this.blockData != null && ServerVersion.getCurrentHandler().getMinorVersion() >= 13) {
            final BlockData data = Bukkit.createBlockData(this.blockData);

            block.setBlockData(data, false);
        } else {
            block.setType(this.material, false);

            // A zero data value needs no extra call, so the block keeps the state that setType
            // gave it.
            if (this.legacyData != 0)
                block.setData(this.legacyData, false);
        }
    }

    /**
     * The same block moved by the given number of blocks on the x and z axis.
     */
    public BlockRecord withOffset(int offsetX, int offsetZ) {
        // The record is immutable, so the same instance can be returned when there is nothing to
        // move.
        if (isEndMarker() || (offsetX == 0 && offsetZ == 0))
            return this;

        // Only x and z move and y stays as it is. For example, (10, 64, 5) with offsets 100 and -5
        // becomes (110, 64, 0).
        return new BlockRecord(this.x + offsetX, this.y, this.z + offsetZ, this.material, this.legacyData, this.blockData);
    }

    public void write(DataOutput2 output) throws IOException {
        // Every record starts with this flag. True means a block follows, and false is the end
        // marker, which writes nothing more.
        output.writeBoolean(!isEndMarker());

        if (isEndMarker())
            return;

        output.writeInt(this.x);
        output.writeInt(this.y);
        output.writeInt(this.z);
        output.writeString(this.material.name());
        output.writeByte(this.legacyData);
        // This flag tells read() whether the optional block data string follows.
        output.writeBoolean(this.blockData != null);

        if (this.blockData != null)
            output.writeString(this.blockData);
    }

    public static BlockRecord read(DataInput2 input) throws IOException {
        if (!input.readBoolean())
            return createEndMarker();

        final int x = input.readInt();
        final int y = input.readInt();
        final int z = input.readInt();
        final String materialName = input.readString();
        final byte legacyData = input.readByte();
        // The fields are read in the same order that write() wrote them.
        final String blockData = input.readBoolean() ? input.readString() : null;
        // Material.getMaterial gives null for a name that this server doesn't know. The record is
        // then refused with an IOException instead of being placed as nothing.
        final Material material = Material.getMaterial(materialName);

        if (material == null)
            throw new IOException("Unknown material " + materialName + " at " + x + "," + y + "," + z);

        return new BlockRecord(x, y, z, material, legacyData, blockData);
    }

    @SuppressWarnings("deprecation")
    public static BlockRecord of(Block block) {
        // Servers before 1.13 have no block data string, so only the material and the legacy data
        // value are kept.
        final String blockData = ServerVersion.getCurrentHandler().getMinorVersion() >= 13 ?
                block.getBlockData().getAsString() : null;

        return new BlockRecord(block.getX(), block.getY(), block.getZ(), block.getType(), block.getData(), blockData);
    }

    public static BlockRecord createEndMarker() {
        // The coordinates of the marker carry no meaning.
        return new BlockRecord(0, 0, 0, null, (byte) 0, null);
    }
}
