/*
 * Adapts the server classes behind craftbukkit v1_21_R1 so callers can create an EntityPlayer and
 * build its packets while holding both as plain Objects. createPlayerEntity builds the entity and
 * then gives it a PlayerConnection through initConnection. The constructor looks up three private
 * fields and the pose key once: one rewrites player-info entries, one reaches the NetworkManager
 * of a connection, and one reads a DataWatcher's item array. Packets are returned rather than
 * sent. Reflective failures leave through sneakyThrow unchanged, except in createMetadataPacket,
 * which wraps any Exception in a RuntimeException.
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

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_21_R1.CraftServer;
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NmsAdapter1_21 extends NmsPacketFactory {

    private final Field playerInfoEntries;
    private final Field connectionNetworkManager;
    private final Field watcherItems;
    private final DataWatcherObject<EntityPose> poseWatcherObject;

    /**
     * Looks up field c of ClientboundPlayerInfoUpdatePacket, e of ServerCommonPacketListenerImpl
     * and e of DataWatcher. It also reads the pose key from field at of Entity with no target
     * object, and the cast of that key is unchecked.
     */
    public NmsAdapter1_21() {
        this.playerInfoEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "c");
        this.connectionNetworkManager = ReflectionUtil.findField(ServerCommonPacketListenerImpl.class, "e");
        this.watcherItems = ReflectionUtil.findField(DataWatcher.class, "e");
        this.poseWatcherObject = (DataWatcherObject<EntityPose>) ReflectionUtil.getFieldValue(
                Entity.class,
                "at", // pose accessor
                null
        );
    }

    /**
     * The entity is built with ClientInformation.a() and only then passed to initConnection. The
     * connection constructor takes the player, so the player must exist first. Nothing here adds
     * the entity to the world.
     */
    @Override
    public Object createPlayerEntity(Object _gameProfile, World _world) {
        final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
        final WorldServer world = ((CraftWorld) _world).getHandle();

        final EntityPlayer entity = new EntityPlayer(
                server,
                world,
                (GameProfile) _gameProfile,
                ClientInformation.a()
        );
        initConnection(entity);

        return entity;
    }

    @Override
    public org.bukkit.entity.Entity toBukkitEntity(Object _entityPlayer) {
        return ((Entity) _entityPlayer).getBukkitEntity();
    }

    /**
     * Reads the NetworkManager out of the player's field c through a field declared on
     * ServerCommonPacketListenerImpl, so Field.get requires c to be an instance of that class. The
     * method then returns the manager's field n, and any failure is rethrown unchanged by
     * sneakyThrow.
     */
    @Override
    public Object getConnectionChannel(Player player) {
        try {
            return ((NetworkManager) this.connectionNetworkManager.get(((CraftPlayer) player).getHandle().c)).n;

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Calls b with the location's x, y, z, yaw and pitch, then calls o with the yaw alone. Only
     * the entity object changes, and no packet is built.
     */
    @Override
    public void moveEntity(Object _entityPlayer, Location location) {
        final Entity e = ((Entity) _entityPlayer);

        ((Entity) _entityPlayer).b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        e.o(location.getYaw());
    }

    /**
     * Index 0 and index 2 are ClientboundPlayerInfoUpdatePacket instances built with actions a and
     * d. Index 1 is a spawn packet built from the entity's own getters.
     */
    @Override
    public Object[] createPlayerInfoPackets(Object _entityPlayer, Object _gameProfile) {
        try {
            final EntityPlayer entityPlayer = (EntityPlayer) _entityPlayer;
            final Object[] result = new Object[3];

            result[0] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, entityPlayer);
            // The same eleven arguments, in the same order and including the literal 0, also build
            // the packet in createSpawnLivingPacket. A change to one list leaves the two spawn
            // packets different unless it is copied to the other.
            result[1] = new PacketPlayOutSpawnEntity(
                    entityPlayer.an(),
                    entityPlayer.cz(),
                    entityPlayer.dt(),
                    entityPlayer.dv(),
                    entityPlayer.dz(),
                    entityPlayer.dG(),
                    entityPlayer.dE(),
                    entityPlayer.am(),
                    0,
                    entityPlayer.dr(),
                    entityPlayer.ct()
            );
            result[2] = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.d, entityPlayer);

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
            // Writes the single entry into the packet's private list through playerInfoEntries.
            // The third packet therefore describes _gameProfile, which nothing here requires to
            // match the entity's own profile, and singletonList keeps it to one entry.
            this.playerInfoEntries.set(result[2], Collections.singletonList(entry));

            return result;

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The three position deltas are zero, so only the facing changes. Pitch -45 becomes -45 * 256
     * / 360 = -32, and yaw 360 becomes 256, which the byte cast wraps to 0.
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
     * Builds the spawn packet from the entity's getters with the literal 0 in ninth place,
     * matching the spawn packet in createPlayerInfoPackets. Because the cast is to Entity, any
     * entity is accepted.
     */
    @Override
    public Object createSpawnLivingPacket(Object _entityPlayer) {
        final Entity e = (Entity) _entityPlayer;

        return new PacketPlayOutSpawnEntity(
                e.an(),
                e.cz(),
                e.dt(),
                e.dv(),
                e.dz(),
                e.dG(),
                e.dE(),
                e.am(),
                0,
                e.dr(),
                e.ct()
        );
    }

    /**
     * Converts degrees to a byte as createRelMoveLookPacket does: newYaw 90 gives 64, and newYaw
     * 270 gives 192, which wraps to -64.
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
     * Reads the watcher's item array through watcherItems and converts each Item with e, keeping
     * array order. The raw List carries the converted values unchecked into a packet addressed to
     * the entityId argument, and any Exception is wrapped in a RuntimeException.
     */
    @Override
    public Object createMetadataPacket(Object _entityPlayer, int entityId) {
        try {
            final DataWatcher watcher = ((Entity) _entityPlayer).ar();
            final DataWatcher.Item<?>[] items = (DataWatcher.Item<?>[]) this.watcherItems.get(watcher);
            final List converted = new ArrayList<>();

            for (DataWatcher.Item<?> i : items)
                converted.add(i.e());

            return new PacketPlayOutEntityMetadata(entityId, converted);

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
     * Stores the pose through a on the watcher returned by ar, keyed by poseWatcherObject. A pose
     * string that matches no EntityPose constant makes valueOf throw IllegalArgumentException.
     */
    @Override
    public void setEntityPose(Object _entityPlayer, String pose) {
        ((DataWatcher) ((Entity) _entityPlayer).ar()).a(poseWatcherObject, EntityPose.valueOf(pose));
    }

    /**
     * Builds a NetworkManager with direction constant a and a cookie from the player's fX with
     * false, then assigns a new PlayerConnection to the player's field c. Nothing here attaches
     * the manager to a network channel.
     */
    private void initConnection(EntityPlayer player) {
        final NetworkManager nm = new NetworkManager(EnumProtocolDirection.a);
        final CommonListenerCookie cookie = CommonListenerCookie.a(player.fX(), false);

        player.c = new PlayerConnection(((CraftServer) Bukkit.getServer()).getServer(), nm, player, cookie);
    }

    /**
     * T is inferred as RuntimeException at each call site, so no throws clause is needed. The
     * erased cast then rethrows the original throwable unchanged. The method never returns, and
     * its return type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
