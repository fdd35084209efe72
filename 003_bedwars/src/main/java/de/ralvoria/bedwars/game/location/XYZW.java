/*
 * Holds a position together with the name of its world, and converts between that and Bukkit
 * locations and blocks. Only the world's name is stored. getWorld looks the world up through
 * Bukkit on each call, so every conversion that needs a World depends on that world being loaded
 * at the time.
 */
package de.ralvoria.bedwars.game.location;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public class XYZW extends XYZ implements Serializable {

	private static final long serialVersionUID = 1L;

	private String world;
	
	public XYZW(World pWorld, double pX, double pY, double pZ){
        this(pWorld.getName(), pX, pY, pZ);
    }
	
	public XYZW(String pWorld, double pX, double pY, double pZ){
        super(pX, pY, pZ);
        world = pWorld;
    }
	
	public XYZW(Location pLocation){
        this(pLocation.getWorld(), pLocation.getX(), pLocation.getY(), pLocation.getZ());
    }

	public World getWorld(){
        // Looked up anew on every call; null when no name is stored, or when Bukkit has no loaded
        // world by that name.
        return world != null ? Bukkit.getWorld(world) : null;
    }
	
	public String getWorldString(){
        return world;
    }
	
	public void setWorld(World pWorld){
        world = pWorld.getName();
    }
	
	public void setWorldString(String pWorld){
        world = pWorld;
    }
	
	/**
	 * World names are compared with Objects.equals, so two null names match. Coordinates must be
	 * exactly equal.
	 */
	public boolean equals(XYZW pLoc){
        if(Objects.equals(pLoc.getWorldString(), world) && pLoc.getX() == getX() && pLoc.getY() == getY() && pLoc.getZ() == getZ())
            return true;
        return false;
    }
	
    /**
     * The world comes from getWorld, so it may be null here.
     */
    public Location toBukkit(){
        return new Location(getWorld(), getX(), getY(), getZ());
    }

	public Block toBlock(){
		// The coordinates are floored, so 2.7 gives 2 and -0.5 gives -1.
		return getWorld().getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}
	
	public static XYZW valueOf(Location pLocation){
        // A null location gives the origin (0, 0, 0) of the first world Bukkit lists.
        if(pLocation == null)
            return new XYZW(Bukkit.getWorlds().get(0), 0, 0, 0);
        
        return new XYZW(pLocation.getWorld(), pLocation.getX(), pLocation.getY(), pLocation.getZ());
    }

}
