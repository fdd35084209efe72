/*
 * Implements the factory with direct calls compiled against the v1_17_R1 CraftBukkit classes and
 * the unversioned net.minecraft packages. Each method casts its Object arguments to the concrete
 * server types, so an object of another type fails with ClassCastException. The pose key is looked
 * up once per instance and shared by setEntityPose, and createPlayerInfoPackets returns its three
 * packets in the order they are built.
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
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PacketFactoryV117 extends NmsPacketFactory {

    /**
     * Fetched through ReflectionUtil from Entity's field ad, with a null instance, when the
     * factory is constructed; it is then reused as the key that setEntityPose writes.
     */
    private final DataWatcherObject<EntityPose> poseDataWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(Entity.class, "ad", null);

    @Override
    public Object createPlayerEntity(Object gameProfile, World world) {
        // Both casts require the running server and the given world to be the CraftBukkit
        // implementations; their handles feed the EntityPlayer constructor.
        DedicatedServer minecraftServer = ((CraftServer) Bukkit.getServer()).getServer();
        WorldServer worldServer = ((CraftWorld) world).getHandle();

        return new EntityPlayer(minecraftServer, worldServer, (GameProfile) gameProfile);
    }

    @Override
    public org.bukkit.entity.Entity toBukkitEntity(Object nmsEntity) {
        return ((net.minecraft.world.entity.Entity) nmsEntity).getBukkitEntity();
    }

    @Override
    public Object getConnectionChannel(Player player) {
        // Follows the fields b, a and k from the player's server handle and returns that value
        // untyped.
        return ((CraftPlayer) player).getHandle().b.a.k;
    }

    @Override
    public void moveEntity(Object entity, Location location) {
        Entity minecraftEntity = (Entity) entity;

        ((Entity) entity).setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());

        // Head rotation is set separately from the body, to the same yaw, after the position and
        // rotation update.
        minecraftEntity.setHeadRotation(location.getYaw());
    }

    @Override
    public Object[] createPlayerInfoPackets(Object playerEntity, Object gameProfile) {
        // Array order is the ADD_PLAYER info, the spawn of the same entity, then the REMOVE_PLAYER
        // info; the actions are looked up by name, so an unknown name would make valueOf throw
        // IllegalArgumentException.
        return new Object[] {
                new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.valueOf("ADD_PLAYER"), new EntityPlayer[]{(EntityPlayer) playerEntity}),
                new PacketPlayOutNamedEntitySpawn((EntityHuman) playerEntity),
                new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.valueOf("REMOVE_PLAYER"), new EntityPlayer[]{(EntityPlayer) playerEntity})
        };
    }

    @Override
    public Object createRelMoveLookPacket(int entityId, Location location) {
        // Zero x, y and z deltas leave the position unchanged, so only yaw and pitch move; angles
        // map 360 degrees to 256 steps, e.g. yaw 90 gives 64 and yaw 270 gives 192, which the byte
        // cast stores as -64.
        return new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(entityId, (short) 0, (short) 0, (short) 0, (byte) (int) (location.getYaw() * 256.0f / 360.0f), (byte) (int) (location.getPitch() * 256.0f / 360.0f), false);
    }

    @Override
    public Object createSpawnLivingPacket(Object nmsEntity) {
        return new PacketPlayOutSpawnEntityLiving((EntityLiving) nmsEntity);
    }

    @Override
    public Object createHeadRotationPacket(Object nmsEntity, float rotation) {
        return new PacketPlayOutEntityHeadRotation((Entity) nmsEntity, (byte) (int) (rotation * 256.0f / 360.0f));
    }

    @Override
    public Object createTeleportPacket(Object nmsEntity) {
        return new PacketPlayOutEntityTeleport((Entity) nmsEntity);
    }

    @Override
    public Object createAnimationPacket(Object nmsEntity, int animation) {
        return new PacketPlayOutAnimation((Entity) nmsEntity, animation);
    }

    @Override
    public Object createStatusPacket(Object nmsEntity, byte status) {
        return new PacketPlayOutEntityStatus((Entity) nmsEntity, status);
    }

    @Override
    public Object createMetadataPacket(Object nmsEntity, int entityId) {
        DataWatcher dataWatcher = ((Entity) nmsEntity).getDataWatcher();

        // The packet carries the entityId argument, which need not be the id of nmsEntity itself.
        return new PacketPlayOutEntityMetadata(entityId, dataWatcher, true);
    }

    @Override
    public Object createDestroyPacket(int entityId) {
        try{
            // If the int constructor is absent at run time, this surfaces as NoSuchMethodError, an
            // Error rather than an Exception, which is why Throwable is caught.
            return new PacketPlayOutEntityDestroy(entityId);
        }catch (Throwable ignored){
            // older 1.17 builds only offer the int[] constructor
            try{
                // The int[] is wrapped in an Object[] so newInstance passes it as the single
                // constructor argument instead of spreading it.
                return PacketPlayOutEntityDestroy.class.getConstructor(int[].class).newInstance(new Object[]{new int[]{entityId}});
            } catch (Exception error) {
                throw new RuntimeException(error);
            }
        }
    }

    /**
     * pose must be the exact name of an EntityPose constant, or valueOf throws
     * IllegalArgumentException.
     */
    @Override
    public void setEntityPose(Object entity, String pose){
        ((Entity) entity).getDataWatcher().set(poseDataWatcherObject, EntityPose.valueOf(pose));
    }

}
