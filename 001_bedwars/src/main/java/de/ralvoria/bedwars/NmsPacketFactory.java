/*
 * Declares the version-dependent operations the plugin needs on server-internal entities and
 * packets, with those objects typed as Object so callers compile without the versioned classes.
 * PacketFactoryV117 and PacketFactoryV118 fill it in with direct calls, ReflectiveNmsPacketFactory
 * does so through reflection, and two methods carry defaults.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public abstract class NmsPacketFactory {

    public abstract Object createPlayerEntity(Object gameProfile, World world);

    public abstract Entity toBukkitEntity(Object nmsEntity);

    public abstract Object getConnectionChannel(Player player);

    public abstract void moveEntity(Object entity, Location location);

    public abstract Object[] createPlayerInfoPackets(Object playerEntity, Object gameProfile);

    public abstract Object createRelMoveLookPacket(int entityId, Location location);

    public abstract Object createSpawnLivingPacket(Object nmsEntity);

    public abstract Object createHeadRotationPacket(Object nmsEntity, float rotation);

    public abstract Object createTeleportPacket(Object nmsEntity);

    public abstract Object createAnimationPacket(Object nmsEntity, int animation);

    public abstract Object createStatusPacket(Object nmsEntity, byte status);

    public abstract Object createMetadataPacket(Object nmsEntity, int entityId);

    public abstract Object createDestroyPacket(int entityId);

    @Nullable
    public Object createOptionalPacket(int entityId){
        return null;
    }

    /**
     * Does nothing by default; the two direct factories override it to write the pose value, while
     * the reflective one keeps this no-op.
     */
    public void setEntityPose(Object entity, String pose){}

}
