/*
 * Holds a hologram as its controller's internal id plus position and rotation, with no world, so
 * it can be stored in a binary stream and respawned in whatever world spawn is given. of captures
 * a live hologram, write and read keep the fields in one fixed order, and spawn turns the id back
 * into a controller type.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.IOException;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * One saved hologram of an arena (a dealer, a team selector, ...): its controller type, kept by its
 * internal id, and its position.
 */
public class EntityRecord {

    @Getter private final String controllerId;
    @Getter private final double x, y, z;
    @Getter private final float yaw, pitch;

    public EntityRecord(String controllerId, double x, double y, double z, float yaw, float pitch) {
        this.controllerId = controllerId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * Spawns the hologram in the given world. Returns null if its type is unknown to this version.
     */
    public @Nullable HologramEntity spawn(World world) {
        final HologramControllerType type = HologramControllerType.fromInternalId(this.controllerId);

        // An unknown id yields null, so a caller can skip the record instead of failing.
        if (type == null)
            return null;

        final HologramEntity entity = WorldUtil.get(world).spawnHologram(type, new Location(world, this.x, this.y, this.z, this.yaw, this.pitch));

        // spawnHologram may return null, which is passed on; a spawned hologram is marked
        // persistent.
        if (entity != null)
            entity.setPersistent(true);

        return entity;
    }

    /**
     * The order here (string, three doubles, two floats) must match read.
     */
    public void write(DataOutput2 output) throws IOException {
        output.writeString(this.controllerId);
        output.writeDouble(this.x);
        output.writeDouble(this.y);
        output.writeDouble(this.z);
        output.writeFloat(this.yaw);
        output.writeFloat(this.pitch);
    }

    public static EntityRecord read(DataInput2 input) throws IOException {
        // Java evaluates arguments left to right, so the reads happen in the order write used.
        return new EntityRecord(input.readString(), input.readDouble(), input.readDouble(), input.readDouble(),
                input.readFloat(), input.readFloat());
    }

    /**
     * Only coordinates and rotation are kept; the location's world is dropped.
     */
    public static EntityRecord of(HologramEntity entity) {
        final Location loc = entity.getLocation();

        return new EntityRecord(entity.getControllerType().getInternalId(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }
}
