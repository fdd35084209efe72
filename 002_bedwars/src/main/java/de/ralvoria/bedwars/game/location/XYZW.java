/*
 * Holds a point as three coordinates, kept by XYZ, plus its world's name as a string rather than a
 * World, so the object stays serializable. The World and Location constructors both reduce to the
 * String one.
 */
package de.ralvoria.bedwars.game.location;

import java.io.Serializable;

import org.bukkit.Location;
import org.bukkit.World;

@Deprecated
public class XYZW extends XYZ implements Serializable {
    private static final long serialVersionUID = 1L;

    public String world;

    public XYZW(final World world, final double x, final double y, final double z){
        this(world.getName(), x, y, z);
    }

    public XYZW(final String world, final double x, final double y, final double z){
        super(x, y, z);

        this.world = world;
    }

    public XYZW(final Location loc){
        this(loc.getWorld(), loc.getX(), loc.getY(), loc.getZ());
    }
}
