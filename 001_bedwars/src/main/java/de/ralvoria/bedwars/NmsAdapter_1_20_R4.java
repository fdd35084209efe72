/*
 * Implements NmsPacketFactory against the v1_20_R4 CraftBukkit classes. It creates server player
 * entities with a connection attached, reads a live player's network manager, moves and poses
 * entities, and builds the client-bound packets that add, spawn, move, turn, animate, describe and
 * remove an entity. Entities cross the interface as plain Object and each method casts them, so
 * passing the wrong type fails with ClassCastException. Three reflected fields and one reflected
 * pose key are resolved once per instance and reused by the methods that need them. Reflection
 * failures are either rethrown unchanged through rethrow or wrapped in RuntimeException, depending
 * on the method.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.EnumProtocolDirection;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R4.CraftServer;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NmsAdapter_1_20_R4 extends NmsPacketFactory {

    /**
     * Written in createPlayerInfoPackets to replace the entries of the third packet.
     */
    private final Field infoUpdateActionsField = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "c");
    /**
     * Read on a player's connection object in getConnectionChannel to reach its NetworkManager.
     */
    private final Field connectionListenerField = ReflectionUtil.findField(ServerCommonPacketListenerImpl.class, "e");
    /**
     * Read in createMetadataPacket to get the watcher's whole item array.
     */
    private final Field watcherItemsField = ReflectionUtil.findField(DataWatcher.class, "e");
    /**
     * A static field, read with a null target when the instance is built. The unchecked cast
     * assumes it holds the key that setEntityPose writes.
     */
    private final DataWatcherObject<EntityPose> poseWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(Entity.class, "at", null);

    @Override
    public Object createPlayerEntity(final Object gameProfile, final World world) {
        final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
        final WorldServer serverLevel = ((CraftWorld) world).getHandle();
        // The entity gets ClientInformation.a() as its client information and has no connection
        // yet. injectConnection adds one before the entity is returned.
        final EntityPlayer entityPlayer = new EntityPlayer(server, serverLevel, (GameProfile) gameProfile, ClientInformation.a());

        injectConnection(entityPlayer);

        return entityPlayer;
    }

    @Override
    public org.bukkit.entity.Entity toBukkitEntity(final Object nmsEntity) {
        return ((Entity) nmsEntity).getBukkitEntity();
    }

    @Override
    public Object getConnectionChannel(final Player player) {
        try {
            // Follows the player handle to its c connection, then through the reflected field cast
            // to NetworkManager, then to that manager's n field. Any reflection error is rethrown
            // unchanged.
            return ((NetworkManager) connectionListenerField.get(((CraftPlayer) player).getHandle().c)).n;
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void moveEntity(final Object nmsEntity, final Location location) {
        ((Entity) nmsEntity).b(
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch());
        ((Entity) nmsEntity).n(location.getYaw());
    }

    @Override
    public Object[] createPlayerInfoPackets(final Object nmsPlayer, final Object gameProfile) {
        try {
            final Object[] packets = new Object[3];

            // Array order is the a.a info packet, then the spawn packet, then the a.d info packet
            // whose entries are replaced below.
            packets[0] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, (EntityPlayer) nmsPlayer);
            packets[1] = new PacketPlayOutSpawnEntity((EntityHuman) nmsPlayer);
            packets[2] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.d, (EntityPlayer) nmsPlayer);

            // The single entry is built from the profile's UUID and the profile itself, with the
            // literal values false and 1 and three nulls.
            final ClientboundPlayerInfoUpdatePacket.b updatePlayerInfo = new ClientboundPlayerInfoUpdatePacket.b(
                    ((GameProfile) gameProfile).getId(),
                    (GameProfile) gameProfile, false, 1, null, null, null);

            // Overwrites the entry list the constructor derived from the player, so packets[2]
            // carries exactly this one entry.
            this.infoUpdateActionsField.set(packets[2], Collections.singletonList(updatePlayerInfo));

            return packets;
        } catch (final Throwable throwable) {
            // Catching Throwable lets the checked IllegalAccessException from Field.set leave this
            // method unchanged without a throws clause.
            throw rethrow(throwable);
        }
    }

    @Override
    public Object createRelMoveLookPacket(final int entityId, final Location location) {
        // All three position deltas are zero, so only the angles are sent. Each angle maps 360
        // degrees onto 256 steps: yaw 90 gives 64, while yaw 270 gives 192, which the narrowing
        // cast wraps to -64.
        return new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(
                entityId,
                (short) 0,
                (short) 0,
                (short) 0,
                (byte) (location.getYaw() * 256.0F / 360.0F),
                (byte) (location.getPitch() * 256.0F / 360.0F),
                false);
    }

    @Override
    public Object createSpawnLivingPacket(final Object nmsEntity) {
        return new PacketPlayOutSpawnEntity((Entity) nmsEntity);
    }

    @Override
    public Object createHeadRotationPacket(final Object nmsEntity, final float yaw) {
        // Uses the same degrees-to-256ths conversion, so yaw 180 becomes 128, which wraps to -128
        // in a byte.
        return new PacketPlayOutEntityHeadRotation((Entity) nmsEntity, (byte) (yaw * 256.0F / 360.0F));
    }

    @Override
    public Object createTeleportPacket(final Object nmsEntity) {
        return new PacketPlayOutEntityTeleport((Entity) nmsEntity);
    }

    @Override
    public Object createAnimationPacket(final Object nmsEntity, final int animation) {
        return new PacketPlayOutAnimation((Entity) nmsEntity, animation);
    }

    @Override
    public Object createStatusPacket(final Object nmsEntity, final byte id) {
        return new PacketPlayOutEntityStatus((Entity) nmsEntity, id);
    }

    @Override
    public Object createMetadataPacket(final Object nmsEntity, final int entityId) {
        try {
            // Every item in the reflected array is added in array order through e(), regardless of
            // its state.
            final DataWatcher dataWatcher = ((Entity) nmsEntity).ap();
            final DataWatcher.Item<?>[] items = (DataWatcher.Item<?>[]) watcherItemsField.get(dataWatcher);
            final List<DataWatcher.b<?>> dataItems = new ArrayList<>();

            for (final DataWatcher.Item<?> item : items)
                dataItems.add(item.e());

            return new PacketPlayOutEntityMetadata(entityId, dataItems);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object createDestroyPacket(final int entityId) {
        // Each packet removes one id, passed as a one-element array.
        return new PacketPlayOutEntityDestroy(new int[]{entityId});
    }

    @Override
    @Nullable
    public Object createOptionalPacket(final int entityId) {
        // Always builds a packet for the id with 0 as its float.
        return new ClientboundHurtAnimationPacket(entityId, 0f);
    }

    @Override
    public void setEntityPose(final Object nmsEntity, final String name) {
        final DataWatcher dataWatcher = ((Entity) nmsEntity).ap();

        // valueOf needs an exact EntityPose constant name. An unknown name throws
        // IllegalArgumentException and null throws NullPointerException, both before the watcher
        // is touched. The raw cast lets the reflected key be passed despite its generic type.
        dataWatcher.a((DataWatcherObject) this.poseWatcherObject, EntityPose.valueOf(name));
    }

    private void injectConnection(final EntityPlayer entityPlayer) {
        // A new manager created with EnumProtocolDirection.a; nothing in this method gives it a
        // channel. The cookie is built from the entity's own gb() value and false.
        final NetworkManager manager = new NetworkManager(EnumProtocolDirection.a);
        final CommonListenerCookie commonListenerCookie = CommonListenerCookie.a(entityPlayer.gb(), false);

        // Assigning c gives the new entity a PlayerConnection built from the running server, the
        // new manager and the cookie.
        entityPlayer.c = new PlayerConnection(((CraftServer) Bukkit.getServer()).getServer(), manager, entityPlayer, commonListenerCookie);
    }

    // Rethrows any throwable without having to declare checked exceptions
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        // Because T is erased, this cast is not checked at run time, so the original throwable is
        // thrown as is. Callers infer T as RuntimeException, and the return type lets them write
        // throw rethrow(t).
        throw (T) throwable;
    }
}
