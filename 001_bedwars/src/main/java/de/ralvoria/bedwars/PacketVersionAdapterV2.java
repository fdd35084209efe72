/*
 * Builds a server-side player entity for a fake player and the raw packets that list, spawn, move,
 * turn, animate, describe and remove it. Everything is passed as Object, so callers stay free of
 * server internal types. createPlayerEntity also gives the entity a PlayerConnection built over a
 * NetworkManager whose channel is an in-memory EmbeddedChannel. Reflective handles are resolved
 * once per instance: entriesField rewrites the entry list of the last info packet,
 * watcherValuesField feeds the metadata packet, and the static pose key drives setEntityPose.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.minecraft.network.EnumProtocol;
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
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class PacketVersionAdapterV2 extends NmsPacketFactory {

    /**
     * Reflective handles are looked up once, when the adapter is created, and reused by every
     * call.
     */
    private final Field entriesField = ReflectionUtil.findField(
            ClientboundPlayerInfoUpdatePacket.class,
            "b"
    );
    /**
     * Read from the object in the player handle's field c by getConnectionChannel.
     */
    private final Field connectionField = ReflectionUtil.findField(
            ServerCommonPacketListenerImpl.class,
            "c"
    );
    private final Field watcherValuesField = ReflectionUtil.findField(
            DataWatcher.class,
            "e"
    );
    /**
     * Read from a static field (null target) of the entity class, and used by setEntityPose as the
     * key for the pose value.
     */
    private final DataWatcherObject<EntityPose> poseWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(
            Entity.class,
            "as",
            (Object) null
    );

    @Override
    public Object createPlayerEntity(Object profile, World world){
        // The world must be a CraftWorld and the profile a GameProfile, or the casts throw. The
        // fourth argument comes from ClientInformation.a(), the same call that initFakeConnection
        // uses for the cookie.
        final EntityPlayer entity = new EntityPlayer(
                ((CraftServer) Bukkit.getServer()).getServer(),
                ((CraftWorld) world).getHandle(),
                (GameProfile) profile,
                ClientInformation.a()
        );

        // give the fake player a connection of its own
        initFakeConnection(entity);

        return entity;
    }

    @Override
    public org.bukkit.entity.Entity toBukkitEntity(Object obj){
        return ((Entity) obj).getBukkitEntity();
    }

    @Override
    @SneakyThrows
    public Object getConnectionChannel(Player player){
        // The player must be a CraftPlayer. connectionField reads a NetworkManager from the
        // handle's field c, and its field n is returned.
        return ((NetworkManager) connectionField.get( ((CraftPlayer) player).getHandle().c )).n;
    }

    @Override
    public void moveEntity(Object fakePlayer, Location loc){
        final Entity e = (Entity) fakePlayer;

        // Passes the location's coordinates, yaw and pitch to b, then the yaw alone to n. Both
        // calls act on the entity object itself.
        e.b(
                loc.getX(),
                loc.getY(),
                loc.getZ(),
                loc.getYaw(),
                loc.getPitch()
        );
        e.n(loc.getYaw());
    }

    @Override
    @SneakyThrows
    public Object[] createPlayerInfoPackets(Object fakePlayer, Object profile){
        // The array always has three packets: info updates with actions a.a and a.d, built from
        // the entity, with a PacketPlayOutSpawnEntity between them.
        final Object[] packets = new Object[3];

        packets[0] = new ClientboundPlayerInfoUpdatePacket(
                ClientboundPlayerInfoUpdatePacket.a.a,
                (EntityPlayer) fakePlayer
        );
        packets[1] = new PacketPlayOutSpawnEntity((EntityHuman) fakePlayer);
        packets[2] = new ClientboundPlayerInfoUpdatePacket(
                ClientboundPlayerInfoUpdatePacket.a.d,
                (EntityPlayer) fakePlayer
        );

        // This single entry holds the profile's id, the profile, false, 1 and three nulls. Setting
        // it through entriesField replaces the list the constructor built, so the third packet
        // carries only this profile.
        final ClientboundPlayerInfoUpdatePacket.b profileInfo = new ClientboundPlayerInfoUpdatePacket.b(
                ((GameProfile) profile).getId(),
                (GameProfile) profile,
                false,
                1,
                null,
                null,
                null
        );

        entriesField.set(packets[2], Collections.singletonList(profileInfo));

        return packets;
    }

    @Override
    public Object createRelMoveLookPacket(int entityId, Location loc){
        // Zero deltas mean only the look changes. Angles are scaled to 256 steps per turn: pitch
        // -45 gives -45 × 256 / 360 = -32, and yaw 270 gives 192, which wraps to -64 as a byte.
        return new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(
                entityId,
                (short) 0,
                (short) 0,
                (short) 0,
                (byte) (int) (loc.getYaw() * 256F / 360),
                (byte) (int) (loc.getPitch() * 256F / 360),
                false
        );
    }

    @Override
    public Object createSpawnLivingPacket(Object fakePlayer){
        return new PacketPlayOutSpawnEntity((Entity) fakePlayer);
    }

    @Override
    public Object createHeadRotationPacket(Object fakePlayer, float newYaw){
        // Same scaling, so a yaw of 180 gives 128, which the byte cast stores as -128.
        return new PacketPlayOutEntityHeadRotation(
                (Entity) fakePlayer,
                (byte) (int) (newYaw * 256F / 360)
        );
    }

    @Override
    public Object createTeleportPacket(Object fakePlayer){
        return new PacketPlayOutEntityTeleport((Entity) fakePlayer);
    }

    @Override
    public Object createAnimationPacket(Object fakePlayer, int animation){
        return new PacketPlayOutAnimation((Entity) fakePlayer, animation);
    }

    @Override
    public Object createStatusPacket(Object fakePlayer, byte status){
        return new PacketPlayOutEntityStatus((Entity) fakePlayer, status);
    }

    @Override
    public Object createMetadataPacket(Object fakePlayer, int entityId){
        try {
            // Every item in the data watcher returned by an() is read through watcherValuesField
            // and mapped with e. The packet uses the given entityId, not necessarily the entity's
            // own id.
            final DataWatcher watcher = ((Entity) fakePlayer).an();
            final Map<Integer, DataWatcher.Item<?>> map = (Map<Integer, DataWatcher.Item<?>>) watcherValuesField.get(watcher);

            return new PacketPlayOutEntityMetadata(
                    entityId,
                    map.values().stream()
                            .map(DataWatcher.Item::e)
                            .collect(Collectors.toList())
            );
        } catch(Exception e){
            // Reflection errors are rethrown unchecked, so the method declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object createDestroyPacket(int entityId){
        return new PacketPlayOutEntityDestroy(entityId);
    }

    @Nullable
    @Override
    public Object createOptionalPacket(int entityId){
        // Always returns a hurt-animation packet with 0f, even though the annotation allows null.
        return new ClientboundHurtAnimationPacket(entityId, 0f);
    }

    @Override
    public void setEntityPose(Object fakePlayer, String pose){
        ((DataWatcher) ((Entity) fakePlayer).an()).b(poseWatcherObject, EntityPose.valueOf(pose));
    }

    /**
     * Builds a NetworkManager with direction a and a cookie from player.fR(), 0 and
     * ClientInformation.a(). It then puts a PlayerConnection over them into the entity's field c,
     * the same field getConnectionChannel reads through.
     */
    private void initFakeConnection(EntityPlayer player){
        final NetworkManager conn = new NetworkManager(EnumProtocolDirection.a);
        final CommonListenerCookie cookie = new CommonListenerCookie(player.fR(), 0, ClientInformation.a());

        // dummy channel carrying the protocol attribute
        conn.n = new EmbeddedChannel();
        // The attribute is set on the channel assigned just above, so that assignment has to come
        // first or the call would dereference the old value of n.
        conn.n.attr(
                NetworkManager.e
        ).set(
                EnumProtocol.b.b(EnumProtocolDirection.a)
        );

        // The connection is built only after the channel and its attribute are in place, and it
        // ties together the server, the manager, the entity and the cookie.
        player.c = new PlayerConnection(
                ((CraftServer) Bukkit.getServer()).getServer(),
                conn,
                player,
                cookie
        );
    }

}
