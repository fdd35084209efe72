// Stand-in server (no Minecraft server can be had here): a block's type and properties (facing, bed part), as data.
package standin.server.world;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.craftbukkit.v1_21_R5.block.data.CraftBlockData;

/**
 * Holds a block type and, in the nested subclasses, a facing and bed properties, and turns them to
 * and from the string form minecraft:type[key=value,...]; equality compares that string.
 */
public class StandInBlockData implements BlockData {

    private final Material material;

    protected StandInBlockData(Material material) {
        this.material = material;
    }

    /** Fresh block data of that type, of the kind its type needs (a bed's has a part, a wall sign's a facing); all are the 1.21.8 server's kind. */
    public static StandInBlockData of(Material material) {
        final String name = material.name();
        if (name.endsWith("_BED") || material == Material.BED_BLOCK || material == Material.BED)
            return new BedData(material);
        if (name.endsWith("WALL_SIGN"))
            return new WallSignData(material);
        if (name.endsWith("CHEST") || name.endsWith("_STAIRS") || name.endsWith("FURNACE") || name.endsWith("WALL_HEAD") || name.equals("LADDER")
                || name.endsWith("_DOOR") || name.endsWith("_GLAZED_TERRACOTTA") || name.equals("TRIPWIRE_HOOK") || name.endsWith("FENCE_GATE"))
            return new DirectionalData(material);
        // Types not matched above get data with no properties, though on the server many others,
        // such as levers and trapdoors, carry some.
        return new CraftBlockData(material);
    }

    /** Parses the form getAsString writes: minecraft:white_bed[facing=north,part=head]. */
    public static StandInBlockData parse(String string) {
        String s = string.trim();
        String props = "";
        final int bracket = s.indexOf('[');
        if (bracket >= 0) {
            props = s.substring(bracket + 1, s.lastIndexOf(']'));
            s = s.substring(0, bracket);
        }
        final Material material = Material.matchMaterial(s);
        if (material == null)
            throw new IllegalArgumentException("Unknown block: " + string);
        final StandInBlockData data = of(material);
        // Keys the data kind does not know are dropped without error, while the server's parser
        // rejects a property the block does not have.
        for (String prop : props.split(",")) {
            final String[] kv = prop.split("=", 2);
            if (kv.length == 2)
                data.setProperty(kv[0].trim(), kv[1].trim());
        }
        return data;
    }

    protected void setProperty(String key, String value) {
    }

    /** The properties, as key=value joined by commas; empty when there are none. */
    protected String properties() {
        return "";
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        return getAsString(false);
    }

    @Override
    public String getAsString(boolean hideUnspecified) {
        // hideUnspecified is ignored, so every property is always written; the server leaves out
        // properties that were never set explicitly.
        final String base = material.getKey().toString();
        final String properties = properties();
        return properties.isEmpty() ? base : base + "[" + properties + "]";
    }

    @Override
    public BlockData merge(BlockData data) {
        // Returns a copy of the argument alone, while the server requires the same type and copies
        // only the argument's explicitly set properties onto this data.
        return data.clone();
    }

    @Override
    public boolean matches(BlockData data) {
        return data != null && data.getMaterial() == material && data.getAsString().equals(getAsString());
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public void place(Block block, boolean applyPhysics) {
        block.setBlockData(this, applyPhysics);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInBlockData && ((StandInBlockData) obj).material == material
                && ((StandInBlockData) obj).getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, getAsString());
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }

    /** The data of a block that faces a side. */
    public static class DirectionalData extends CraftBlockData implements Directional {

        protected BlockFace facing = BlockFace.NORTH;

        public DirectionalData(Material material) {
            super(material);
        }

        @Override
        protected void setProperty(String key, String value) {
            if (key.equals("facing"))
                facing = BlockFace.valueOf(value.toUpperCase(Locale.ROOT));
        }

        @Override
        protected String properties() {
            return "facing=" + facing.name().toLowerCase(Locale.ROOT);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            if (!getFaces().contains(facing))
                throw new IllegalArgumentException("Invalid face, only " + getFaces() + " are allowed for this property!");
            this.facing = facing;
        }

        @Override
        public Set<BlockFace> getFaces() {
            return EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
        }

        @Override
        public DirectionalData clone() {
            return (DirectionalData) super.clone();
        }
    }

    /** The data of a bed half. */
    public static class BedData extends DirectionalData implements Bed {

        private Part part = Part.FOOT;
        private boolean occupied;

        public BedData(Material material) {
            super(material);
        }

        @Override
        public Part getPart() {
            return part;
        }

        @Override
        public void setPart(Part part) {
            this.part = part;
        }

        @Override
        public boolean isOccupied() {
            return occupied;
        }

        @Override
        protected void setProperty(String key, String value) {
            if (key.equals("part"))
                part = Part.valueOf(value.toUpperCase(Locale.ROOT));
            else if (key.equals("occupied"))
                occupied = Boolean.parseBoolean(value);
            else
                super.setProperty(key, value);
        }

        @Override
        protected String properties() {
            return super.properties() + ",occupied=" + occupied + ",part=" + part.name().toLowerCase(Locale.ROOT);
        }

        @Override
        public BedData clone() {
            return (BedData) super.clone();
        }
    }

    /** The data of a sign on a wall. */
    public static class WallSignData extends DirectionalData implements WallSign {

        public WallSignData(Material material) {
            super(material);
        }

        @Override
        public WallSignData clone() {
            return (WallSignData) super.clone();
        }
    }
}
