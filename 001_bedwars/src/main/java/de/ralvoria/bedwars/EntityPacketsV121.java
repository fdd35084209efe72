/*
 * Builds network packets and server-side player entities for a CraftBukkit v1_21_R2 server behind
 * the NmsPacketFactory contract. Four reflective handles are resolved once in the constructor: the
 * player-info entry list, a listener's connection field, the DataWatcher item store and a pose key
 * from Entity. Spawn and teleport packets are built from values read off the entity through its
 * accessors at call time, so they reflect whatever the entity holds when called. A player made by
 * createPlayerEntity gets a PlayerConnection from initConnection before it is returned. Metadata
 * packets are built from the watcher's item array, and poses are written through the shared pose
 * key.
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
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;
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
import net.minecraft.world.entity.PositionMoveRotation;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R2.CraftServer;
import org.bukkit.craftbukkit.v1_21_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

@SuppressWarnings("deprecation")
public class EntityPacketsV121 extends NmsPacketFactory {
    
    private final Field infoEntriesField;
    private final Field connectionField;
    private final Field watcherItemsField;
    private final DataWatcherObject<EntityPose> poseWatcherObject;
    
    /**
     * Lookups run once per factory and the results are held in final fields for all later calls;
     * the field names differ from the ones used for the other server builds.
     */
    public EntityPacketsV121() {
        this.infoEntriesField = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "c"); // entries
        this.connectionField = ReflectionUtil.findField(ServerCommonPacketListenerImpl.class, "e");
        this.watcherItemsField = ReflectionUtil.findField(DataWatcher.class, "e");
        // null is passed as the instance, so the key is taken from Entity itself and one key
        // object is shared by every entity given to setEntityPose.
        this.poseWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(
                Entity.class,
                "aq", // DATA_POSE
                null);
    }
    
    @Override
    public Object createPlayerEntity(final Object profile, final org.bukkit.World world) {
        final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        // The profile must be a GameProfile and the world a CraftWorld of this build;
        // ClientInformation.a() fills the client-settings argument.
        final EntityPlayer player = new EntityPlayer(server, nmsWorld, (GameProfile) profile, ClientInformation.a());
        
        // Runs before the return, so a returned player always has its f field assigned.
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
            // Reads the handle's f field, which initConnection sets for fake players, takes its
            // NetworkManager through connectionField and returns that manager's n. Reflection
            // errors are rethrown raw through sneakyThrow.
            return ((NetworkManager) this.connectionField.get(((CraftPlayer) player).getHandle().f)).n;
        }catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    @Override
    public void moveEntity(final Object nmsEntity, final Location location) {
        final Entity entity = (Entity) nmsEntity;
        entity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        // Coordinates, yaw and pitch go together and yaw again alone; the Location's world is
        // never consulted.
        entity.q(location.getYaw());
    }
    
    @Override
    public Object[] createPlayerInfoPackets(final Object nmsPlayer, final Object profile) {
        try{
            final EntityPlayer nmsPlayerCast = (EntityPlayer) nmsPlayer;
            
            // build the packets
            final Object[] packets = new Object[3];
            
            // Callers get three packets in fixed order: an info update built with a.a, a spawn
            // packet, and an info update built with a.d whose entries are replaced below.
            packets[0] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, (EntityPlayer) nmsPlayer);
            // The eleven arguments, including a literal 0 in ninth place, are the same ones
            // createSpawnLivingPacket passes, so a change to one list should be made to the other.
            packets[1] = new PacketPlayOutSpawnEntity(
                    nmsPlayerCast.ar(),
                    nmsPlayerCast.cG(),
                    nmsPlayerCast.dB(),
                    nmsPlayerCast.dD(),
                    nmsPlayerCast.dH(),
                    nmsPlayerCast.dO(),
                    nmsPlayerCast.dM(),
                    nmsPlayerCast.aq(),
                    0,
                    nmsPlayerCast.dz(),
                    nmsPlayerCast.cA());
            packets[2] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.d, (EntityPlayer) nmsPlayer);
            
            // embed data
            final ClientboundPlayerInfoUpdatePacket.b infoEntry = new ClientboundPlayerInfoUpdatePacket.b(
                    ((GameProfile) profile).getId(),
                    (GameProfile) profile,
                    false,
                    1,
                    null,
                    null,
                    0,
                    null);
            
            // Drops the entries that packets[2] built from nmsPlayer and puts in an immutable
            // one-element list from the profile argument, so only this profile goes out; this
            // build's entry constructor takes eight arguments, including a literal 0.
            this.infoEntriesField.set(packets[2], Collections.singletonList(infoEntry));
            
            return packets;
        }catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    @Override
    public Object createRelMoveLookPacket(final int entityId, final Location location) {
        // No position delta is sent, only angles. Degrees map to 256ths of a turn: yaw 90 gives
        // 64, and yaw 270 gives 192, which the byte cast wraps to -64, the same as yaw -90; the
        // int cast truncates, so 1 degree gives 0.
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
        final Entity nmsEntityCast = (Entity) nmsEntity;
        // The whole packet is assembled from the entity's own accessors plus a literal 0, so it
        // matches the entity's state at the moment of the call.
        return new PacketPlayOutSpawnEntity(
                nmsEntityCast.ar(),
                nmsEntityCast.cG(),
                nmsEntityCast.dB(),
                nmsEntityCast.dD(),
                nmsEntityCast.dH(),
                nmsEntityCast.dO(),
                nmsEntityCast.dM(),
                nmsEntityCast.aq(),
                0,
                nmsEntityCast.dz(),
                nmsEntityCast.cA());
    }
    
    @Override
    public Object createHeadRotationPacket(final Object nmsEntity, final float yaw) {
        // Same degree-to-byte conversion as createRelMoveLookPacket: yaw 180 gives 128, which
        // wraps to -128.
        return new PacketPlayOutEntityHeadRotation((Entity) nmsEntity, (byte) (int) (yaw * 256.0F / 360.0F));
    }
    
    @Override
    public Object createTeleportPacket(final Object nmsEntity) {
        final Entity nmsEntityCast = (Entity) nmsEntity;
        // Built from accessor values read now, so calling it after moveEntity sends whatever the
        // entity holds after that call; the PositionMoveRotation takes four of those values.
        return new ClientboundEntityPositionSyncPacket(
                nmsEntityCast.ar(),
                new PositionMoveRotation(
                        nmsEntityCast.du(),
                        nmsEntityCast.dv(),
                        nmsEntityCast.dM(),
                        nmsEntityCast.dO()),
                nmsEntityCast.aJ());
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
            // In this build the item store is an array, so items are read in array order, each
            // converted through e() into a raw list. Reflection errors are wrapped in
            // RuntimeException, unlike the raw rethrow elsewhere.
            final DataWatcher watcher = ((Entity) nmsEntity).au();
            final DataWatcher.Item[] items = (DataWatcher.Item[]) this.watcherItemsField.get(watcher);
            final List list = new ArrayList<>();
            
            for(final DataWatcher.Item item:items)
                list.add(item.e());
            
            return new PacketPlayOutEntityMetadata(entityId, list);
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
        // Never returns null here despite the nullable contract; each call creates a new packet
        // for the id with a 0f argument.
        return new ClientboundHurtAnimationPacket(entityId, 0f);
    }
    
    /**
     * Gives the fake player a PlayerConnection built on a fresh NetworkManager, with a cookie made
     * by CommonListenerCookie.a from the player's gh() value and false.
     */
    private void initConnection(final EntityPlayer player) {
        // NetworkManager
        final NetworkManager manager = new NetworkManager(EnumProtocolDirection.a);
        
        // CommonListenerCookie
        final CommonListenerCookie cookie = CommonListenerCookie.a(player.gh(), false);
        
        // connection
        player.f = new PlayerConnection(((CraftServer) Bukkit.getServer()).getServer(), manager, player, cookie);
    }
    
    @Override
    public void setEntityPose(final Object nmsEntity, final String pose) {
        final DataWatcher watcher = ((Entity) nmsEntity).au();
        
        // pose must exactly match an EntityPose constant name, case included; anything else throws
        // IllegalArgumentException and null throws NullPointerException before a.
        watcher.a(this.poseWatcherObject, EntityPose.valueOf(pose));
    }
    
    // rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erasure leaves the cast to T unchecked, so t is thrown as itself, checked or not. The
        // return type exists only so callers can write throw sneakyThrow(t); nothing is ever
        // returned.
        throw (T) t;
    }
    
}
