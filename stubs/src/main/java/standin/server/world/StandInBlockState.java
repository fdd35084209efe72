// Stand-in server (no Minecraft server can be had here): a snapshot of a block (type, data, tile state) that update()
// writes back to the world.
package standin.server.world;

import java.util.Arrays;

import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.SkullType;
import org.bukkit.World;
import org.bukkit.block.Bed;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.material.MaterialData;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;

import standin.server.StandInWorld;

public class StandInBlockState extends StandInMetadatable implements BlockState {

    protected final StandInBlock block;
    protected BlockData blockData;
    protected byte data;

    protected StandInBlockState(StandInBlock block) {
        this.block = block;
        this.blockData = block.getBlockData();
        this.data = block.getData();
    }

    /** A snapshot of the block, of the kind its type needs (sign, skull, bed, chest or plain). */
    public static StandInBlockState of(StandInBlock block) {
        final String name = block.getType().name();
        if (name.endsWith("SIGN") || name.equals("SIGN_POST"))
            return new SignState(block);
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL") || name.equals("SKULL"))
            return new SkullState(block);
        if (name.endsWith("_BED") || name.equals("BED_BLOCK"))
            return new BedState(block);
        if (name.endsWith("CHEST") || name.equals("BARREL"))
            return new ChestState(block);
        return new StandInBlockState(block);
    }

    @Override
    protected String metadataKey() {
        return block.metadataKey();
    }

    protected StandInWorld.BlockEntry entry() {
        return block.getWorld().entry(block.getX(), block.getY(), block.getZ());
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public MaterialData getData() {
        if (this instanceof Sign)
            return new org.bukkit.material.Sign(getType(), data);
        return new MaterialData(getType(), data);
    }

    @Override
    public void setData(MaterialData data) {
        this.data = data.getData();
    }

    @Override
    public BlockData getBlockData() {
        return blockData.clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        blockData = data.clone();
    }

    @Override
    public Material getType() {
        return blockData.getMaterial();
    }

    @Override
    public void setType(Material type) {
        if (type != getType())
            blockData = StandInBlockData.of(type);
    }

    @Override
    public World getWorld() {
        return block.getWorld();
    }

    @Override
    public Chunk getChunk() {
        return block.getChunk();
    }

    @Override
    public int getX() {
        return block.getX();
    }

    @Override
    public int getY() {
        return block.getY();
    }

    @Override
    public int getZ() {
        return block.getZ();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public boolean update() {
        return update(false);
    }

    @Override
    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Writes this snapshot back; without force only while the block still has this type. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != getType())
            return false;
        block.setBlockData(blockData, applyPhysics);
        block.setData(data);
        writeTile(entry());
        return true;
    }

    /** Writes the tile state of this snapshot into the world's entry. */
    protected void writeTile(StandInWorld.BlockEntry entry) {
    }

    @Override
    @Deprecated
    public byte getRawData() {
        return data;
    }

    @Override
    public boolean isPlaced() {
        return true;
    }

    /** A tile entity's state. */
    public abstract static class Tile extends StandInBlockState implements TileState {

        protected Tile(StandInBlock block) {
            super(block);
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return new StandInPersistentDataContainer(entry().persistentData);
        }
    }

    /** A sign's state: its four lines. */
    public static class SignState extends Tile implements Sign {

        private final String[] lines;
        private boolean editable, waxed;

        public SignState(StandInBlock block) {
            super(block);
            final StandInWorld.BlockEntry entry = entry();
            this.lines = entry.lines == null ? new String[] { "", "", "", "" } : entry.lines.clone();
            this.editable = entry.editable;
            this.waxed = entry.waxed;
        }

        @Override
        public String[] getLines() {
            return lines.clone();
        }

        @Override
        public String getLine(int index) {
            return lines[index];
        }

        @Override
        public void setLine(int index, String line) {
            lines[index] = line == null ? "" : line;
        }

        @Override
        public boolean isEditable() {
            return editable;
        }

        @Override
        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        @Override
        public boolean isWaxed() {
            return waxed;
        }

        @Override
        public void setWaxed(boolean waxed) {
            this.waxed = waxed;
        }

        @Override
        protected void writeTile(StandInWorld.BlockEntry entry) {
            if (!Arrays.equals(entry.lines, lines))
                block.getWorld().signChanged(getX(), getY(), getZ(), lines);
            entry.lines = lines.clone();
            entry.editable = editable;
            entry.waxed = waxed;
        }

        @Override
        public String toString() {
            return "SignState" + Arrays.toString(lines);
        }
    }

    /** A skull's state: its owner and rotation. */
    public static class SkullState extends Tile implements Skull {

        private String owner;
        private PlayerProfile profile;
        private BlockFace rotation;

        public SkullState(StandInBlock block) {
            super(block);
            final StandInWorld.BlockEntry entry = entry();
            this.owner = entry.owner;
            this.profile = entry.profile;
            this.rotation = entry.rotation == null ? BlockFace.NORTH : entry.rotation;
        }

        @Override
        public boolean hasOwner() {
            return owner != null || profile != null;
        }

        @Override
        public String getOwner() {
            return owner != null ? owner : profile != null ? profile.getName() : null;
        }

        @Override
        public boolean setOwner(String name) {
            this.owner = name;
            this.profile = null;
            return true;
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            final String name = getOwner();
            return name == null ? null : org.bukkit.Bukkit.getOfflinePlayer(name);
        }

        @Override
        public void setOwningPlayer(OfflinePlayer player) {
            this.owner = player == null ? null : player.getName();
            this.profile = null;
        }

        @Override
        public PlayerProfile getOwnerProfile() {
            return profile;
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            this.profile = profile;
            this.owner = profile == null ? null : profile.getName();
        }

        @Override
        public BlockFace getRotation() {
            return rotation;
        }

        @Override
        public void setRotation(BlockFace rotation) {
            this.rotation = rotation;
        }

        @Override
        public SkullType getSkullType() {
            return SkullType.PLAYER;
        }

        @Override
        public void setSkullType(SkullType skullType) {
        }

        @Override
        protected void writeTile(StandInWorld.BlockEntry entry) {
            entry.owner = owner;
            entry.profile = profile;
            entry.rotation = rotation;
        }
    }

    /** A bed's state: its colour. */
    public static class BedState extends Tile implements Bed {

        private DyeColor color;

        public BedState(StandInBlock block) {
            super(block);
            final DyeColor stored = entry().color;
            if (stored != null) {
                color = stored;
            } else {
                final String name = getType().name();
                DyeColor fromName = DyeColor.RED;
                for (DyeColor c : DyeColor.values())
                    if (name.equals(c.name() + "_BED"))
                        fromName = c;
                color = fromName;
            }
        }

        @Override
        public DyeColor getColor() {
            return color;
        }

        @Override
        public void setColor(DyeColor color) {
            this.color = color;
        }

        @Override
        protected void writeTile(StandInWorld.BlockEntry entry) {
            entry.color = color;
        }
    }

    /** A chest's state: its inventory (kept by the world, so it is the live one). */
    public static class ChestState extends Tile implements Chest {

        private boolean open;

        public ChestState(StandInBlock block) {
            super(block);
        }

        @Override
        public Inventory getInventory() {
            final StandInWorld.BlockEntry entry = entry();
            if (entry.inventory == null)
                entry.inventory = new StandInInventory(this, InventoryType.CHEST, InventoryType.CHEST.getDefaultSize(),
                        InventoryType.CHEST.getDefaultTitle());
            return entry.inventory;
        }

        @Override
        public Inventory getSnapshotInventory() {
            return getInventory();
        }

        @Override
        public String getCustomName() {
            return null;
        }

        @Override
        public void setCustomName(String name) {
        }

        @Override
        public void open() {
            open = true;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }
}
