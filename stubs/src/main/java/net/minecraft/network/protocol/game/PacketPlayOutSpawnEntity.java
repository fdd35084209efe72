// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that spawns an entity on a client.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3D;

public class PacketPlayOutSpawnEntity implements Packet<Object> {

    public final int id;
    public final UUID uuid;
    public final double x, y, z;
    public final float pitch, yaw;
    public final EntityTypes<?> type;
    public final int data;
    public final Vec3D movement;
    public final double headYaw;

    /**
     * The real packet packs pitch, yaw and head yaw into bytes of 1/256 turn and clamps the
     * movement, but this stub keeps every value as given.
     */
    public PacketPlayOutSpawnEntity(int id, UUID uuid, double x, double y, double z, float pitch, float yaw,
                                    EntityTypes<?> type, int data, Vec3D movement, double headYaw) {
        this.id = id;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
        this.type = type;
        this.data = data;
        this.movement = movement;
        this.headYaw = headYaw;
    }

    public PacketPlayOutSpawnEntity(Entity entity) {
        this(entity, 0);
    }

    public PacketPlayOutSpawnEntity(Entity entity, int data) {
        this(entity.getId(), entity.getUUID(), entity.getX(), entity.getY(), entity.getZ(), entity.getPitch(), entity.getYaw(),
                entity.getType(), data, entity.getMovement(), entity.getHeadYaw());
    }

    @Override
    public String toString() {
        return "PacketPlayOutSpawnEntity[id=" + id + ", type=" + type + ", at=" + x + "," + y + "," + z + "]";
    }
}
