/*
 * Adapts the server classes behind craftbukkit v1_19_R1 so callers can create an EntityPlayer and
 * build its packets while holding both as plain Objects. createPlayerEntity makes the entity from
 * a profile and a Bukkit world. The methods that take _entityPlayer cast it back, then either
 * change the entity or wrap it in a packet. Packets are returned rather than sent, so the caller
 * decides who receives them and in what order, and getConnectionChannel provides a player's
 * connection object. setEntityPose writes into the entity's DataWatcher, which
 * createMetadataPacket passes to its packet, with the pose stored under poseWatcherObject.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.player.ProfilePublicKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NmsAdapter1_19R1 extends NmsPacketFactory {

    /**
     * Read reflectively from field ad of Entity once for each adapter instance, with no target
     * object. It is the key setEntityPose uses for the pose entry.
     */
    @SuppressWarnings("unchecked")
    private final DataWatcherObject<EntityPose> poseWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(
            Entity.class,
            "ad", // pose accessor
            null
    );

    /**
     * Unwraps the Bukkit server and world to their server-side handles and builds an EntityPlayer
     * for the profile. The cast on null fixes the static type of the fourth argument for
     * constructor selection. Wrong argument types fail with ClassCastException, and no call here
     * adds the entity to the world.
     */
    @Override
    public Object createPlayerEntity(Object _gameProfile, World _world) {
        final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
        final WorldServer world = ((CraftWorld) _world).getHandle();

        return new EntityPlayer(
                server,
                world,
                (GameProfile) _gameProfile,
                (ProfilePublicKey) null
        );
    }

    @Override
    public org.bukkit.entity.Entity toBukkitEntity(Object _entityPlayer) {
        return ((Entity) _entityPlayer).getBukkitEntity();
    }

    /**
     * Follows fields b, b and m from the server player behind the CraftPlayer and returns the
     * final value untyped. A Player that is not a CraftPlayer fails the cast.
     */
    @Override
    public Object getConnectionChannel(Player player) {
        return ((CraftPlayer) player).getHandle().b.b.m;
    }

    /**
     * Calls b with the location's x, y, z, yaw and pitch, then calls l with the yaw alone. The
     * entity object changes, but no packet is built.
     */
    @Override
    public void moveEntity(Object _entityPlayer, Location location) {
        final Entity e = ((Entity) _entityPlayer);

        ((Entity) _entityPlayer).b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        e.l(location.getYaw());
    }

    /**
     * Index 0 is an ADD_PLAYER info packet, index 1 spawns the entity, and index 2 is a
     * REMOVE_PLAYER info packet, all for one EntityPlayer. Each action constant is looked up by
     * name, and Enum.valueOf throws IllegalArgumentException if it is absent.
     */
    @Override
    public Object[] createPlayerInfoPackets(Object _entityPlayer, Object _gameProfile) {
        return new Object[]{
                new PacketPlayOutPlayerInfo(
                        Enum.valueOf(
                                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.class,
                                "ADD_PLAYER"
                        ),
                        (EntityPlayer) _entityPlayer
                ),
                new PacketPlayOutNamedEntitySpawn((EntityHuman) _entityPlayer),
                new PacketPlayOutPlayerInfo(
                        Enum.valueOf(
                                PacketPlayOutPlayerInfo.EnumPlayerInfoAction.class,
                                "REMOVE_PLAYER"
                        ),
                        (EntityPlayer) _entityPlayer
                )
        };
    }

    /**
     * The three position deltas are zero, so the packet changes only yaw and pitch. Degrees become
     * 1/256 turns: pitch -45 gives -45 * 256 / 360 = -32. Yaw 270 gives 192, which the byte cast
     * wraps to -64, the same as yaw -90.
     */
    @Override
    public Object createRelMoveLookPacket(int entityId, Location newLocation) {
        return new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(
                entityId,
                (short) 0,
                (short) 0,
                (short) 0,
                (byte) ((newLocation.getYaw() * 256f) / 360f),
                (byte) ((newLocation.getPitch() * 256f) / 360f),
                false
        );
    }

    /**
     * Builds a PacketPlayOutSpawnEntity, but the cast still requires an EntityLiving, so any other
     * entity fails with ClassCastException.
     */
    @Override
    public Object createSpawnLivingPacket(Object _entityPlayer) {
        return new PacketPlayOutSpawnEntity((EntityLiving) _entityPlayer);
    }

    /**
     * Converts degrees to a byte as createRelMoveLookPacket does: newYaw 180 gives 128, which
     * wraps to -128.
     */
    @Override
    public Object createHeadRotationPacket(Object _entityPlayer, float newYaw) {
        return new PacketPlayOutEntityHeadRotation((Entity) _entityPlayer, (byte) ((newYaw * 256f) / 360f));
    }

    @Override
    public Object createTeleportPacket(Object _entityPlayer) {
        return new PacketPlayOutEntityTeleport((Entity) _entityPlayer);
    }

    @Override
    public Object createAnimationPacket(Object _entityPlayer, int animationId) {
        return new PacketPlayOutAnimation((Entity) _entityPlayer, animationId);
    }

    @Override
    public Object createStatusPacket(Object _entityPlayer, byte statusId) {
        return new PacketPlayOutEntityStatus((Entity) _entityPlayer, statusId);
    }

    /**
     * The packet is addressed to the entityId argument, not to the entity's own id, so the caller
     * chooses which id clients apply the values to.
     */
    @Override
    public Object createMetadataPacket(Object _entityPlayer, int entityId) {
        final DataWatcher watcher = ((Entity) _entityPlayer).ai();

        return new PacketPlayOutEntityMetadata(entityId, watcher, true);
    }

    @Override
    public Object createDestroyPacket(int entityId) {
        return new PacketPlayOutEntityDestroy(entityId);
    }

    /**
     * pose must equal an EntityPose constant name exactly, case included. Otherwise valueOf throws
     * IllegalArgumentException, or NullPointerException for null.
     */
    @Override
    public void setEntityPose(Object _entityPlayer, String pose) {
        ((Entity) _entityPlayer).ai().b(poseWatcherObject, EntityPose.valueOf(pose));
    }
}
