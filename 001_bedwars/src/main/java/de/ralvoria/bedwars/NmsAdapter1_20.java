/*
 * Adapts the server classes behind craftbukkit v1_20_R1 so callers can create an EntityPlayer and
 * build its packets while holding both as plain Objects. The constructor looks up three private
 * fields and the pose key once, and later calls reuse them. One field rewrites player-info
 * entries, one reaches a connection's NetworkManager, and one reads a DataWatcher's item map.
 * Packets are returned rather than sent. getConnectionChannel and createPlayerInfoPackets rethrow
 * any failure unchanged through sneakyThrow, while createMetadataPacket wraps any Exception in a
 * RuntimeException.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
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
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NmsAdapter1_20 extends NmsPacketFactory {

    private final Field playerInfoEntries;
    private final Field connectionNetworkManager;
    private final Field watcherItemMap;
    private final DataWatcherObject<EntityPose> poseWatcherObject;

    /**
     * Looks up field b of ClientboundPlayerInfoUpdatePacket, h of PlayerConnection and e of
     * DataWatcher. It also reads the pose key from field ar of Entity with no target object. The
     * cast of that key is unchecked.
     */
    public NmsAdapter1_20() {
        this.playerInfoEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "b");
        this.connectionNetworkManager = ReflectionUtil.findField(PlayerConnection.class, "h");
        this.watcherItemMap = ReflectionUtil.findField(DataWatcher.class, "e");
        this.poseWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(
                Entity.class,
                "ar", // pose accessor
                null
        );
    }

    /**
     * Unwraps the Bukkit server and world to their server-side handles and builds an EntityPlayer
     * for the profile. Wrong argument types fail with ClassCastException, and nothing here adds
     * the entity to the world.
     */
    @Override
    public Object createPlayerEntity(Object _gameProfile, World _world) {
        final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
        final WorldServer world = ((CraftWorld) _world).getHandle();

        return new EntityPlayer(
                server,
                world,
                (GameProfile) _gameProfile
        );
    }

    @Override
    public org.bukkit.entity.Entity toBukkitEntity(Object _entityPlayer) {
        return ((Entity) _entityPlayer).getBukkitEntity();
    }

    /**
     * Takes the connection in the server player's field c, reads its NetworkManager through the
     * reflective field h, and returns that manager's field m. Any failure, such as
     * IllegalAccessException, leaves through sneakyThrow as the original throwable.
     */
    @Override
    public Object getConnectionChannel(Player player) {
        try {
            return ((NetworkManager) this.connectionNetworkManager.get(((CraftPlayer) player).getHandle().c)).m;

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Calls b with the location's x, y, z, yaw and pitch, then calls n with the yaw alone. The
     * entity changes, but no packet is built.
     */
    @Override
    public void moveEntity(Object _entityPlayer, Location location) {
        final Entity e = ((Entity) _entityPlayer);

        ((Entity) _entityPlayer).b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        e.n(location.getYaw());
    }

    /**
     * Index 0 and index 2 are ClientboundPlayerInfoUpdatePacket instances built with actions a and
     * d for the entity. Index 1 spawns it as a named human.
     */
    @Override
    public Object[] createPlayerInfoPackets(Object _entityPlayer, Object _gameProfile) {
        try {
            final Object[] result = new Object[3];

            result[0] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, (EntityPlayer) _entityPlayer);
            result[1] = new PacketPlayOutNamedEntitySpawn((EntityHuman) _entityPlayer);
            result[2] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.d, (EntityPlayer) _entityPlayer);

            // Replace the entries of the last packet with one built from the given profile
            final ClientboundPlayerInfoUpdatePacket.b entry = new ClientboundPlayerInfoUpdatePacket.b(
                    ((GameProfile) _gameProfile).getId(),
                    (GameProfile) _gameProfile,
                    false,
                    1,
                    null,
                    null,
                    null
            );
            // The list is written into the packet's private field through playerInfoEntries. This
            // makes the third packet describe _gameProfile, which nothing here requires to be the
            // profile the entity was built with. singletonList makes the list exactly one entry
            // long.
            this.playerInfoEntries.set(result[2], Collections.singletonList(entry));

            return result;

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Zero deltas keep the position and change only the facing. Yaw 90 becomes 90 * 256 / 360 =
     * 64, and yaw 270 becomes 192, which the byte cast wraps to -64.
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
     * The cast is only to Entity, so a non-living entity is accepted as well.
     */
    @Override
    public Object createSpawnLivingPacket(Object _entityPlayer) {
        return new PacketPlayOutSpawnEntity((Entity) _entityPlayer);
    }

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
     * Reads the watcher's item map through watcherItemMap and converts each Item with e, in the
     * map's iteration order. An empty map yields a packet with an empty list. The raw List cast
     * lets the converted values reach the constructor unchecked, and the packet uses the entityId
     * argument.
     */
    @Override
    public Object createMetadataPacket(Object _entityPlayer, int entityId) {
        try {
            final DataWatcher watcher = ((Entity) _entityPlayer).aj();
            final Map<Integer, DataWatcher.Item<?>> items = (Map<Integer, DataWatcher.Item<?>>) this.watcherItemMap.get(watcher);

            return new PacketPlayOutEntityMetadata(
                    entityId,
                    (List) items.values().stream()
                            .map(DataWatcher.Item::e)
                            .collect(Collectors.toList())
            );

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object createDestroyPacket(int entityId) {
        return new PacketPlayOutEntityDestroy(entityId);
    }

    /**
     * Despite the annotation this never returns null. It always builds a hurt-animation packet for
     * entityId, with 0.0f as its float argument.
     */
    @Override
    @Nullable
    public Object createOptionalPacket(int entityId) {
        return new ClientboundHurtAnimationPacket(entityId, 0.0f);
    }

    /**
     * pose must match an EntityPose constant name exactly. Otherwise valueOf throws
     * IllegalArgumentException, or NullPointerException for null.
     */
    @Override
    public void setEntityPose(Object _entityPlayer, String pose) {
        ((Entity) _entityPlayer).aj().b(poseWatcherObject, EntityPose.valueOf(pose));
    }

    /**
     * At each call site T is inferred as RuntimeException, so the compiler asks for no throws
     * clause. The erased cast then rethrows the original throwable, checked or not. The method
     * never returns, and its return type exists only so callers can write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
