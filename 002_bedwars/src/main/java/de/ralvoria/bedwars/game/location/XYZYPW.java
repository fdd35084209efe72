/*
 * Adds a facing, yaw and pitch, to the world-named point, so a Location's position and view
 * direction can be kept as serializable fields. The World and Location constructors reduce to the
 * String one, which hands the world name and coordinates to XYZW before setting both angles.
 */
package de.ralvoria.bedwars.game.location;

import java.io.Serializable;

import org.bukkit.Location;
import org.bukkit.World;

@Deprecated
public class XYZYPW extends XYZW implements Serializable {
    private static final long serialVersionUID = 1L;

    public float yaw = 0f, pitch = 0f;

    public XYZYPW(final World world, final double x, final double y, final double z, final float yaw, final float pitch){
        this(world.getName(), x, y, z, yaw, pitch);
    }

    public XYZYPW(final String world, final double x, final double y, final double z, final float yaw, final float pitch){
        super(world, x, y, z);

        this.yaw = yaw;
        this.pitch = pitch;
    }

    public XYZYPW(final Location loc){
        this(loc.getWorld(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }
}
