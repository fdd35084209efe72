package de.ralvoria.bedwars.game.location;

import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemKind;
import de.ralvoria.bedwars.SpecialBlockType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.versions.VersionAdapter;
import de.ralvoria.bedwars.versions.Version;

import java.io.Serializable;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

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

	public int getD(){
        return d;
    }
	
	public void setD(int d){
        this.d = d;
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
	
	/**
	 * Direction is always 0 (south) here, and the location's yaw is not read.
	 */
	public static XYZD valueOf(Location pLocation){
        return new XYZD(pLocation.getX(), pLocation.getY(), 
                pLocation.getZ(), 0);
    }
	
	public static XYZD valueOf(Block block){
	    // BED?
		
	    final BedwarsMaterial material = BedwarsMaterial.findByMaterial(block.getType(), ItemKind.BLOCK);
	    final boolean isBed = material != null
	    		&& material.getData() != null
	    		&& material.getData().getType() == SpecialBlockType.BED_BLOCK;

	    return valueOf(block, isBed);
    }

    public static XYZD valueOf(Block block, boolean isBed){
        final Location loc = block.getLocation();
        byte direction = 0;

        // From version 13 on, a bed's facing comes from the adapter and is mapped onto the same
        // codes that getDAsBlockFace reads. Any other face leaves 0.
        if(isBed && Version.getCurrent().getVersionNumber() >= 13){
	    	final BlockFace face = ((VersionAdapter) Version.getCurrent().getAdapter()).getBlockFace(block);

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
                if(!BedwarsUtil.isDouble(arr[i]))
                    return null;
            }
            
            if(!BedwarsUtil.isInteger(arr[3]))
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
}
