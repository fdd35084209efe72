/*
 * Provides the same operations as the 1.17 factory, compiled against the v1_18_R1 CraftBukkit
 * classes, with several entity members reached through short names such as b, l and ai. Arguments
 * are cast to the concrete server types, so mismatched objects fail with ClassCastException. The
 * destroy packet is always built from a one-element int array, and the pose key is read once per
 * instance for setEntityPose.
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
import org.bukkit.craftbukkit.v1_18_R1.CraftServer;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PacketFactoryV118 extends NmsPacketFactory {

    /**
     * Read through ReflectionUtil from Entity's field ae, with a null instance, at construction
     * and used as the key in setEntityPose.
     */
    private final DataWatcherObject<EntityPose> poseDataWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(Entity.class, "ae", null);

    @Override
    public Object createPlayerEntity(Object gameProfile, World world) {
        // Needs CraftBukkit's server and world implementations; the resulting handles are the
        // EntityPlayer constructor's inputs.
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
        // Returns, untyped, the value found by following b, a and k from the player's server
        // handle.
        return ((CraftPlayer) player).getHandle().b.a.k;
    }

    @Override
    public void moveEntity(Object entity, Location location) {
        Entity minecraftEntity = (Entity) entity;

        ((Entity) entity).b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());

        minecraftEntity.l(location.getYaw());
    }

    @Override
    public Object[] createPlayerInfoPackets(Object playerEntity, Object gameProfile) {
        // Built in sending order: the ADD_PLAYER info, the named spawn of the same entity, then
        // the REMOVE_PLAYER info.
        return new Object[] {
                new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.valueOf("ADD_PLAYER"), new EntityPlayer[]{(EntityPlayer) playerEntity}),
                new PacketPlayOutNamedEntitySpawn((EntityHuman) playerEntity),
                new PacketPlayOutPlayerInfo(PacketPlayOutPlayerInfo.EnumPlayerInfoAction.valueOf("REMOVE_PLAYER"), new EntityPlayer[]{(EntityPlayer) playerEntity})
        };
    }

    @Override
    public Object createRelMoveLookPacket(int entityId, Location location) {
        // Deltas are zero, so only the look changes; degrees scale by 256/360 before the byte
        // cast, e.g. pitch -45 gives -32, and yaw 360 gives 256, which is stored as 0.
        return new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(entityId, (short) 0, (short) 0, (short) 0, (byte) (int) (location.getYaw() * 256.0f / 360.0f), (byte) (int) (location.getPitch() * 256.0f / 360.0f), false);
    }

    @Override
    public Object createSpawnLivingPacket(Object nmsEntity) {
        return new PacketPlayOutSpawnEntityLiving((EntityLiving) nmsEntity);
    }

    @Override
    public Object createHeadRotationPacket(Object nmsEntity, float rotation) {
        // Uses the same angle scaling: rotation 180 gives 128, which the byte cast stores as -128.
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
        // ai() supplies the watcher passed to the packet; setEntityPose also writes to the object
        // that ai() returns.
        DataWatcher dataWatcher = ((Entity) nmsEntity).ai();

        // entityId comes from the caller and is used as given.
        return new PacketPlayOutEntityMetadata(entityId, dataWatcher, true);
    }

    @Override
    public Object createDestroyPacket(int entityId) {
        // Only the int[] constructor is used here, with exactly one id.
        return new PacketPlayOutEntityDestroy(new int[]{entityId});
    }

    /**
     * pose has to equal an EntityPose constant name; otherwise valueOf throws
     * IllegalArgumentException before anything is written.
     */
    @Override
    public void setEntityPose(Object entity, String pose){
        ((Entity) entity).ai().b(poseDataWatcherObject, EntityPose.valueOf(pose));
    }

}
