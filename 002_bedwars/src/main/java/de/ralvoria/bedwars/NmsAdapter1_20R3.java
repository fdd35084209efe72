/*
 * Creates a fake player with an in-memory connection and builds the entity packets that go with
 * it, for a 1.20 R3 server. createFakePlayer makes an EntityPlayer and then calls
 * attachConnection, which gives it a PlayerConnection over a NetworkManager whose channel is a
 * Netty EmbeddedChannel. The packet builders take that player, or any NMS entity, back as an
 * Object and cast it. getNetworkChannel reaches a real player's channel through a reflected field.
 * Only objects created for this server version fit these casts.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.Collections;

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
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class NmsAdapter1_20R3 extends NmsPacketAdapter {

	/**
	 * Reflected once per instance; buildPlayerInfoPackets writes a one-entry list into this field
	 * of the removal packet.
	 */
	private final Field entriesField = ReflectionUtil.getAccessibleField(
		ClientboundPlayerInfoUpdatePacket.class,
		"b");

	/**
	 * Field c declared on ServerCommonPacketListenerImpl, read with the player's field c as the
	 * target object.
	 */
	private final Field connectionField = ReflectionUtil.getAccessibleField(
		ServerCommonPacketListenerImpl.class,
		"c");

	@Override
	public Object createFakePlayer(Object profile, World world) {
		final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		final EntityPlayer fakePlayer = new EntityPlayer(server, nmsWorld, (GameProfile) profile, ClientInformation.a());

		// Runs after construction because attachConnection stores the new connection on this same
		// player object.
		attachConnection(fakePlayer);

		return fakePlayer;
	}

	@Override
	public Entity getBukkitEntity2(Object nmsEntity) throws Exception {
		return ((net.minecraft.world.entity.Entity) nmsEntity).getBukkitEntity();
	}

	@Override
	public Object getNetworkChannel(Player player) throws Exception {
		final EntityPlayer origPlayer = ((CraftPlayer) player).getHandle();
		// The value is cast to NetworkManager, and its field n is the channel returned; for fake
		// players, that field holds the EmbeddedChannel from attachConnection.
		final NetworkManager netMan = (NetworkManager) connectionField.get(origPlayer.c);

		return netMan.n;
	}

	@Override
	public void moveEntity(Object nmsEntity, Location location) {
		final net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) nmsEntity;

		((net.minecraft.world.entity.Entity) nmsEntity).b(
			location.getX(),
			location.getY(),
			location.getZ(),
			location.getYaw(),
			location.getPitch());

		e.n(location.getYaw());
	}

	@Override
	public Object[] buildPlayerInfoPackets(Object playerObj, Object profileObj) throws Exception {
		// create packets
		final ClientboundPlayerInfoUpdatePacket addPlayerInfoPacket = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, (EntityPlayer) playerObj);
		// Uses PacketPlayOutSpawnEntity for the player spawn, as 1.20 R2 does.
		final PacketPlayOutSpawnEntity spawnPlayerPacket = new PacketPlayOutSpawnEntity(((EntityHuman) playerObj));
		// Its entries field is overwritten below with one entry built from profileObj.
		final ClientboundPlayerInfoUpdatePacket removePlayerInfoPacket = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.d, (EntityPlayer) playerObj);

		// update remove player info packet
		final ClientboundPlayerInfoUpdatePacket.b entry = new ClientboundPlayerInfoUpdatePacket.b(
			((GameProfile) profileObj).getId(),
			(GameProfile) profileObj,
			false,
			1,
			null,
			null,
			null
		);

		//noinspection JavaReflectionMemberAccess
		this.entriesField.set(removePlayerInfoPacket, Collections.singletonList(entry));

		// Order is the constant-a info packet, the spawn, then the removal packet; each is newly
		// built per call.
		return new Object[]{ addPlayerInfoPacket, spawnPlayerPacket, removePlayerInfoPacket };
	}

	@Override
	public Object buildRelMoveLookPacket(int entityId, Location location) {
		// Zero position deltas keep the entity in place. Yaw 360 gives int 256 and byte 0, the
		// same as yaw 0, because the byte cast keeps only the low 8 bits.
		return new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(
			entityId,
			(short) 0,
			(short) 0,
			(short) 0,
			(byte) (int) (location.getYaw() * 256.f / 360.f),
			(byte) (int) (location.getPitch() * 256.f / 360.f),
			false);
	}

	@Override
	public Object buildSpawnLivingPacket(Object nmsEntity) {
		return new PacketPlayOutSpawnEntity((net.minecraft.world.entity.Entity) nmsEntity);
	}

	@Override
	public Object buildHeadRotationPacket(Object nmsEntity, float yaw) {
		// Uses the same scaling, so yaw -180 gives -128.
		return new PacketPlayOutEntityHeadRotation(
			(net.minecraft.world.entity.Entity) nmsEntity,
			(byte) (int) (yaw * 256.f / 360.f));
	}

	@Override
	public Object buildTeleportPacket(Object nmsEntity) {
		return new PacketPlayOutEntityTeleport((net.minecraft.world.entity.Entity) nmsEntity);
	}

	@Override
	public Object buildAnimationPacket(Object nmsEntity, int animationId) {
		return new PacketPlayOutAnimation((net.minecraft.world.entity.Entity) nmsEntity, animationId);
	}

	@Override
	public Object buildEntityStatusPacket(Object nmsEntity, byte statusByte) {
		return new PacketPlayOutEntityStatus((net.minecraft.world.entity.Entity) nmsEntity, statusByte);
	}

	@Override
	public Object buildMetadataPacket(Object nmsEntity, int entityId) {
		final net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) nmsEntity;
		// On this version an is called where 1.20 R2 calls al. The DataWatcher's c() result goes
		// into the packet under the caller's entityId.
		final DataWatcher dataWatcher = e.an();

		return new PacketPlayOutEntityMetadata(entityId, dataWatcher.c());
	}

	@Override
	public Object buildDestroyPacket(int targetEntityId) {
		return new PacketPlayOutEntityDestroy(new int[]{ targetEntityId });
	}

	@Override
	@Nullable
	public Object buildOptionalPacket(int targetEntityId) {
		// Built fresh on each call, so the result is never null.
		return new ClientboundHurtAnimationPacket(targetEntityId, 0);
	}

	/**
	 * The manager and cookie are created first, and the channel is set and tagged next. Only then
	 * is the connection built and stored on the player.
	 */
	private void attachConnection(EntityPlayer playerObj) {
		// create network manager
		final NetworkManager networkManager = new NetworkManager(EnumProtocolDirection.a);
		// Built from playerObj.fR(), 0 and ClientInformation.a(); the PlayerConnection constructor
		// below takes it as its last argument.
		final CommonListenerCookie cookie = new CommonListenerCookie(playerObj.fR(), 0, ClientInformation.a());

		// attach channel
		networkManager.n = new EmbeddedChannel();
		// Reads back the channel just assigned, so this line must follow that assignment. It
		// stores EnumProtocol.b.b(EnumProtocolDirection.a) under the NetworkManager.e key.
		networkManager.n.attr(NetworkManager.e).set(EnumProtocol.b.b(EnumProtocolDirection.a));

		// create fake connection
		playerObj.c = new PlayerConnection(
			((CraftServer) Bukkit.getServer()).getServer(),
			networkManager,
			playerObj,
			cookie);
	}
}
