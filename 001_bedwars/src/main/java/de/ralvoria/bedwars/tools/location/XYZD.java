package de.ralvoria.bedwars.tools.location;

import de.ralvoria.bedwars.ItemKind;
import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.NumberUtil;
import de.ralvoria.bedwars.ServerVersion;
import de.ralvoria.bedwars.VariantType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;

/**
 * Block position plus an int direction d. toString and ofString share the "x,y,z,d" text form.
 */
public class XYZD extends XYZ implements Serializable {

	private static final long serialVersionUID = 1054369555018442319L;

	private int d = 0;

	public XYZD() {}
	public XYZD(double x, double y, double z, int pDirection){
        super(x, y, z);
        d = pDirection;
    }
	public XYZD(double x, double y, double z){
        super(x, y, z);
    }
	public XYZD(double x, double y, double z, Direction direction){
        this(x, y, z, direction.toLegacy());
    }
	public XYZD(Location location){
        super(location);
    }

	/**
	 * The same position; it faces like the given one if that is an XYZD, else south.
	 */
	public XYZD(XYZ position){
        this(position.getX(), position.getY(), position.getZ());

        if(position instanceof XYZD)
            d = ((XYZD) position).d;
    }

	public int getD(){
        return d;
    }
	
	public void setD(int d){
        this.d = d;
    }

	/**
	 * The direction of d; null for a negative d.
	 */
	public Direction getDirection(){
        return Direction.fromLegacy(d);
    }

	public void setDirection(Direction direction){
        d = direction.toLegacy();
    }
	
	@Nullable
	public BlockFace getDAsBlockFace(){
        // Direction codes are 0 south, 1 west, 2 north and 3 east. Any other value gives null.
        switch(d){
        case 0:
            return BlockFace.SOUTH;
        case 1:
            return BlockFace.WEST;
        case 2:
            return BlockFace.NORTH;
        case 3:
            return BlockFace.EAST;
        default:
            return null;
        }
    }
	
	public boolean equals(XYZD pLoc){
        if(pLoc.getX() == getX() && pLoc.getY() == getY() && pLoc.getZ() == getZ()
                && pLoc.getD() == d)
            return true;
        return false;
    }

	@Override
	public boolean equals(Object obj){
        if(obj instanceof XYZD)
            return equals((XYZD) obj);
        return super.equals(obj);
    }

	@Override
	public int hashCode(){
        return 31 * super.hashCode() + d;
    }
	
	/**
	 * Direction is always 0 (south) here, and the location's yaw is not read.
	 */
	public static XYZD valueOf(Location pLocation){
        return new XYZD(pLocation.getX(), pLocation.getY(), 
                pLocation.getZ(), 0);
    }
	
	public static XYZD valueOf(Block block){
	    // BED?
		
	    final MaterialMapping material = MaterialMapping.findByMaterial(block.getType(), ItemKind.BLOCK);
	    final boolean isBed = material != null
	    		&& material.getVariant() != null
	    		&& material.getVariant().getType() == VariantType.BED_BLOCK;

	    return valueOf(block, isBed);
    }

    public static XYZD valueOf(Block block, boolean isBed){
        final Location loc = block.getLocation();
        byte direction = 0;

        // From version 13 on, a bed's facing comes from its block data and is mapped onto the same
        // codes that getDAsBlockFace reads. Any other face leaves 0.
        if(isBed && ServerVersion.getCurrentHandler().getMinorVersion() >= 13){
	    	final BlockFace face = ((Directional) block.getBlockData()).getFacing();

	    	switch(face){
			case NORTH:
				direction = 2;
				break;
			case EAST:
				direction = 3;
				break;
			case SOUTH:
				direction = 0;
				break;
			case WEST:
				direction = 1;
				break;
			default:
	    	}
        }else{
            // The raw data byte is stored unchanged, so d can fall outside 0..3, and
            // getDAsBlockFace then returns null.
            direction = block.getData();
        }
        
        return new XYZD(loc.getX(), loc.getY(), loc.getZ(), direction);
    }
	
	@Nullable
    public static XYZD ofString(String pString){
        final String arr[] = pString.split(",");
        
        if(arr.length == 4){
            for(int i = 0; i < 3; i++){
                if(!NumberUtil.isDouble(arr[i]))
                    return null;
            }
            
            if(!NumberUtil.isInt(arr[3]))
                return null;
            
            return new XYZD(Double.valueOf(arr[0]), Double.valueOf(arr[1]), 
                    Double.valueOf(arr[2]), Integer.valueOf(arr[3]));
        }
        
        return null;
    }
	
	@Override
    public String toString(){
	    return x + "," + y + "," + z + "," + d;
    }

	@Override
	public Map<String, Object> serialize(){
		final Map<String, Object> map = super.serialize();

		map.put("d", d);

		return map;
	}

	public static XYZD deserialize(Map<String, Object> map){
		return new XYZD(getDouble(map, "x"), getDouble(map, "y"), getDouble(map, "z"), (int) getDouble(map, "d"));
	}

	/**
	 * The four horizontal directions. The legacy ids are those of the old bed block data:
	 * 0 south, 1 west, 2 north, 3 east.
	 */
	public enum Direction {

		SOUTH(0, 0, 1, BlockFace.SOUTH),
		WEST(1, -1, 0, BlockFace.WEST),
		NORTH(2, 0, -1, BlockFace.NORTH),
		EAST(3, 1, 0, BlockFace.EAST);

		private final int legacyId;
		private final int modX, modZ;
		private final BlockFace blockFace;

		Direction(int legacyId, int modX, int modZ, BlockFace blockFace) {
			this.legacyId = legacyId;
			this.modX = modX;
			this.modZ = modZ;
			this.blockFace = blockFace;
		}

		/**
		 * How far x changes one block further in this direction (-1, 0 or 1).
		 */
		public int getModX() {
			return this.modX;
		}

		/**
		 * How far z changes one block further in this direction (-1, 0 or 1).
		 */
		public int getModZ() {
			return this.modZ;
		}

		public int toLegacy() {
			return this.legacyId;
		}

		public BlockFace asBlockFace() {
			return this.blockFace;
		}

		/**
		 * The direction of an old bed data value. Only the two lowest bits carry the direction;
		 * the higher ones (head part, occupied) are ignored.
		 *
		 * @return null for a negative value
		 */
		public static @Nullable Direction fromLegacy(int legacyId) {
			if (legacyId < 0)
				return null;

			final int id = legacyId & 3;

			for (Direction dir : values()) {
				if (dir.legacyId == id)
					return dir;
			}

			return null;
		}

		/**
		 * The direction of the given name, in any case.
		 *
		 * @return null if no direction has that name
		 */
		public static @Nullable Direction fromName(String name) {
			if (name == null)
				return null;

			try {
				return valueOf(name.trim().toUpperCase(Locale.ENGLISH));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
}
