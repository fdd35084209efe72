/*
 * Builds network packets and server-side player entities for a CraftBukkit v1_20_R2 server behind
 * the NmsPacketFactory contract. Four reflective handles are resolved once in the constructor and
 * reused: the player-info entry list, a listener's connection field, the DataWatcher item store
 * and a pose key from Entity. A player made by createPlayerEntity leaves only after initConnection
 * has attached a PlayerConnection whose manager runs on a Netty EmbeddedChannel, an in-memory
 * channel with no socket. getConnectionChannel reads the channel back through the connection
 * handle. createOptionalPacket adds a packet type that the other methods don't produce. Object
 * arguments are cast to the expected server types, so any other object fails with
 * ClassCastException.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import org.bukkit.craftbukkit.v1_20_R2.CraftServer;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

@SuppressWarnings("deprecation")
public class EntityPacketsV120 extends NmsPacketFactory {
    
    private final Field infoEntriesField;
    private final Field connectionField;
    private final Field watcherItemsField;
    private final DataWatcherObject<EntityPose> poseWatcherObject;
    
    /**
     * Every lookup is done once here and kept in final fields; the packet methods only read these
     * fields.
     */
    public EntityPacketsV120() {
        this.infoEntriesField = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "b"); // entries
        // Reads field c of ServerCommonPacketListenerImpl, so getConnectionChannel can reach past
        // the listener to its NetworkManager.
        this.connectionField = ReflectionUtil.findField(ServerCommonPacketListenerImpl.class, "c");
        this.watcherItemsField = ReflectionUtil.findField(DataWatcher.class, "e");
        // null is passed as the instance, so the key comes from Entity itself and one key object
        // is shared by all entities passed to setEntityPose.
        this.poseWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(
                Entity.class,
                "as", // DATA_POSE
                null);
    }
    
    @Override
    public Object createPlayerEntity(final Object profile, final org.bukkit.World world) {
        final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        // ClientInformation.a() supplies the client settings the four-argument constructor needs;
        // the same call is reused for the cookie in initConnection.
        final EntityPlayer player = new EntityPlayer(server, nmsWorld, (GameProfile) profile, ClientInformation.a());
        
        // Runs before the return, so no caller ever receives a player whose c field is still
        // unassigned.
        initConnection(player);
        return player;
    }
    
    @Override
    public org.bukkit.entity.Entity toBukkitEntity(final Object nmsEntity) {
        return ((Entity) nmsEntity).getBukkitEntity();
    }
    
    @Override
    public Object getConnectionChannel(final Player player) {
        try{
            // Reads the handle's c field, the one initConnection assigns for fake players, then
            // pulls the NetworkManager out of it through connectionField and returns its n.
            // Reflection errors leave unwrapped through sneakyThrow.
            return ((NetworkManager) this.connectionField.get(((CraftPlayer) player).getHandle().c)).n;
        }catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    @Override
    public void moveEntity(final Object nmsEntity, final Location location) {
        final Entity entity = (Entity) nmsEntity;
        entity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // Coordinates, yaw and pitch go in one call and yaw alone in the next; the Location's
        // world is never read, so only coordinates change.
        entity.n(location.getYaw());
    }
    
    @Override
    public Object[] createPlayerInfoPackets(final Object nmsPlayer, final Object profile) {
        try{
            // build the packets
            final Object[] packets = new Object[3];
            
            // Order matters to callers: an info update built with a.a, then the spawn packet, then
            // an info update built with a.d whose entries are swapped below. Index 1 is a
            // PacketPlayOutSpawnEntity built from the entity, the same packet type
            // createSpawnLivingPacket returns.
            packets[0] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, (EntityPlayer) nmsPlayer);
            packets[1] = new PacketPlayOutSpawnEntity((EntityHuman) nmsPlayer);
            packets[2] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.d, (EntityPlayer) nmsPlayer);
            
            // embed data
            final ClientboundPlayerInfoUpdatePacket.b infoEntry = new ClientboundPlayerInfoUpdatePacket.b(
                    ((GameProfile) profile).getId(),
                    (GameProfile) profile,
                    false,
                    1,
                    null,
                    null,
                    null);
            
            // Overwrites the entries that packets[2] took from nmsPlayer with an immutable
            // single-entry list from the profile argument, so only this profile's id and data go
            // out.
            this.infoEntriesField.set(packets[2], Collections.singletonList(infoEntry));
            
            return packets;
        }catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    @Override
    public Object createRelMoveLookPacket(final int entityId, final Location location) {
        // Zero deltas mean only rotation changes. Angles become 256ths of a turn: pitch 45 gives
        // 45*256/360 = 32, and yaw 270 gives 192, which the byte cast wraps to -64, matching yaw
        // -90.
        return new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(
                entityId,
                (short) 0,
                (short) 0,
                (short) 0,
                (byte) (int) (location.getYaw() * 256.0F / 360.0F),
                (byte) (int) (location.getPitch() * 256.0F / 360.0F),
                false);
    }
    
    @Override
    public Object createSpawnLivingPacket(final Object nmsEntity) {
        return new PacketPlayOutSpawnEntity((Entity) nmsEntity);
    }
    
    @Override
    public Object createHeadRotationPacket(final Object nmsEntity, final float yaw) {
        // Same conversion as createRelMoveLookPacket: yaw 180 gives 128, which the byte cast wraps
        // to -128.
        return new PacketPlayOutEntityHeadRotation((Entity) nmsEntity, (byte) (int) (yaw * 256.0F / 360.0F));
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
    public Object createStatusPacket(final Object nmsEntity, final byte status) {
        return new PacketPlayOutEntityStatus((Entity) nmsEntity, status);
    }
    
    @Override
    public Object createMetadataPacket(final Object nmsEntity, final int entityId) {
        try{
            // Snapshots every item in the watcher's private map, converted through Item::e in map
            // iteration order; the raw List cast is what lets that list reach the packet
            // constructor. Reflection failures come back wrapped in RuntimeException, not rethrown
            // raw.
            final DataWatcher watcher = ((Entity) nmsEntity).al();
            final Map<Integer, DataWatcher.Item<?>> map = (Map<Integer, DataWatcher.Item<?>>) this.watcherItemsField.get(watcher);
            
            return new PacketPlayOutEntityMetadata(entityId, (List) map.values()
                    .stream()
                    .map(DataWatcher.Item::e)
                    .collect(Collectors.toList()));
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public Object createDestroyPacket(final int entityId) {
        return new PacketPlayOutEntityDestroy(entityId);
    }
    
    @Override
    @Nullable
    public Object createOptionalPacket(final int entityId) {
        // Returns a new packet on every call despite the nullable contract, so callers that test
        // for null always take the non-null path here.
        return new ClientboundHurtAnimationPacket(entityId, 0f);
    }
    
    /**
     * Gives a fake player a connection without a socket. The manager gets an EmbeddedChannel and
     * the attribute below set before the PlayerConnection is built over it, so the connection is
     * constructed over a manager that already has a channel.
     */
    private void initConnection(final EntityPlayer player) {
        // NetworkManager
        final NetworkManager manager = new NetworkManager(EnumProtocolDirection.a);
        
        // CommonListenerCookie
        final CommonListenerCookie cookie = new CommonListenerCookie(player.fQ(), 0, ClientInformation.a());
        
        // channel & connection
        manager.n = new EmbeddedChannel();
        // Stores the value produced from EnumProtocol.b for direction a under the NetworkManager.e
        // key on the new channel.
        manager.n.attr(NetworkManager.e).set(EnumProtocol.b.b(EnumProtocolDirection.a));
        // Assigns the connection to the c field, the same field getConnectionChannel later reads
        // through connectionField.
        player.c = new PlayerConnection(((CraftServer) Bukkit.getServer()).getServer(), manager, player, cookie);
    }
    
    @Override
    public void setEntityPose(final Object nmsEntity, final String pose) {
        final DataWatcher watcher = ((Entity) nmsEntity).al();
        
        // pose must exactly match an EntityPose constant name, case included; other strings throw
        // IllegalArgumentException and null throws NullPointerException, leaving the watcher
        // unchanged.
        watcher.b(this.poseWatcherObject, EntityPose.valueOf(pose));
    }
    
    // rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Through erasure the cast to T is unchecked, so t escapes as itself even when checked;
        // callers write throw sneakyThrow(t) only so the compiler knows the branch ends, since
        // nothing is ever returned.
        throw (T) t;
    }
    
}
