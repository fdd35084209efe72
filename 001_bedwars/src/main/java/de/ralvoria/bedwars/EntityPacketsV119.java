/*
 * Builds Minecraft network packets and server-side player entities for a CraftBukkit v1_19_R2
 * server, behind the NmsPacketFactory contract, so callers pass and receive plain Objects. Three
 * reflective handles are resolved once in the constructor and shared by every later call: the
 * entry list of the player-info packet, the item store inside a DataWatcher, and a pose key read
 * from Entity. createPlayerInfoPackets patches a packet through the first handle,
 * createMetadataPacket snapshots watcher items through the second, and setEntityPose writes
 * through the third. Each method casts its Object arguments to the server type it expects, so any
 * other object fails with ClassCastException.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityStatus;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R2.CraftServer;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

@SuppressWarnings("deprecation")
public class EntityPacketsV119 extends NmsPacketFactory {
    
    private final Field infoEntriesField;
    private final Field watcherItemsField;
    private final DataWatcherObject<EntityPose> poseWatcherObject;
    
    /**
     * All lookups happen here, once per factory, and the results sit in final fields, so no packet
     * method repeats them.
     */
    public EntityPacketsV119() {
        this.infoEntriesField = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "b"); // entries
        this.watcherItemsField = ReflectionUtil.findField(DataWatcher.class, "e");
        // null is passed as the instance, so the key is read from Entity itself rather than from
        // one entity, and the same key object serves every entity that setEntityPose touches.
        this.poseWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(
                Entity.class,
                "ad", // DATA_POSE
                null);
    }
    
    @Override
    public Object createPlayerEntity(final Object profile, final org.bukkit.World world) {
        // The server and world handles come from casting the Bukkit objects to their v1_19_R2
        // CraftBukkit classes, so this works only when those classes back the running server.
        final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
        final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
        
        return new EntityPlayer(server, nmsWorld, (GameProfile) profile);
    }
    
    @Override
    public org.bukkit.entity.Entity toBukkitEntity(final Object nmsEntity) {
        return ((Entity) nmsEntity).getBukkitEntity();
    }
    
    @Override
    public Object getConnectionChannel(final Player player) {
        // Walks a chain of public fields on the player's server handle with no reflection; a
        // Player that isn't a CraftPlayer fails at the cast.
        return ((CraftPlayer) player).getHandle().b.b.m;
    }
    
    @Override
    public void moveEntity(final Object nmsEntity, final Location location) {
        final Entity entity = (Entity) nmsEntity;
        // Coordinates, yaw and pitch go in one call and yaw alone in the next; the Location's
        // world is never read, so a location in another world only changes coordinates.
        entity.b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        entity.l(location.getYaw());
    }
    
    @Override
    public Object[] createPlayerInfoPackets(final Object nmsPlayer, final Object profile) {
        try {
            // build the packets
            final Object[] packets = new Object[3];
            
            // Array order is fixed and is the order callers get: index 0 an info update built with
            // a.a, index 1 the spawn packet, index 2 an info update built with a.d whose entries
            // are replaced below.
            packets[0] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, (EntityPlayer) nmsPlayer);
            packets[1] = new PacketPlayOutNamedEntitySpawn((EntityHuman) nmsPlayer);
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
            
            // Replaces the entry list that packets[2] built from nmsPlayer with an immutable
            // one-element list made from the profile argument, so that packet carries only this
            // profile's id and data.
            this.infoEntriesField.set(packets[2], Collections.singletonList(infoEntry));
            
            return packets;
        }catch(Throwable t) {
            // Any failure, including the checked IllegalAccessException that Field.set can throw,
            // leaves unwrapped through sneakyThrow.
            throw sneakyThrow(t);
        }
    }
    
    @Override
    public Object createRelMoveLookPacket(final int entityId, final Location location) {
        // All three deltas are zero, so only the angles change. Degrees become 256ths of a turn:
        // yaw 90 gives 90*256/360 = 64; yaw 270 gives 192, which the byte cast wraps to -64, the
        // same byte as yaw -90. The int cast truncates first, so 1 degree (0.71) becomes 0.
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
        // Uses the same degree-to-byte conversion as createRelMoveLookPacket, so yaw 180 gives
        // 128, which wraps to -128.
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
            // Reads the watcher's private item map by reflection and maps each value through
            // Item::e in the map's iteration order; the raw List cast lets the result reach the
            // packet constructor. Errors are wrapped in RuntimeException here, unlike the
            // unwrapped rethrow used elsewhere.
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
    public void setEntityPose(final Object nmsEntity, final String pose) {
        final DataWatcher watcher = ((Entity) nmsEntity).al();
        
        // pose must match an EntityPose constant name exactly, including case; Enum.valueOf throws
        // IllegalArgumentException for any other string and NullPointerException for null, before
        // the watcher is changed.
        watcher.b(this.poseWatcherObject, EntityPose.valueOf(pose));
    }
    
    // rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erasure makes the cast to T unchecked, so t is thrown as itself, checked or not. The
        // RuntimeException return type never yields a value; it only lets callers write throw
        // sneakyThrow(t) so the compiler sees that branch end.
        throw (T) t;
    }
    
}
