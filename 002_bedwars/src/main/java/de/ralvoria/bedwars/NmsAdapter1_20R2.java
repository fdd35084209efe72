/*
 * Builds the NMS objects and packets for a fake player and other entities on a 1.20 R2 server.
 * Unlike the 1.19 R3 adapter, createFakePlayer also gives the new EntityPlayer a PlayerConnection
 * over a NetworkManager whose channel is a Netty EmbeddedChannel, an in-memory channel with no
 * socket. getNetworkChannel reads a real player's channel through the reflected connection field.
 * buildPlayerInfoPackets returns two info packets around a spawn packet, with the last one's
 * entries set by reflection. Object arguments are cast to NMS types, so objects from another
 * version throw ClassCastException.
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
import org.bukkit.craftbukkit.v1_20_R2.CraftServer;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class NmsAdapter1_20R2 extends NmsPacketAdapter {

	/**
	 * Field b of ClientboundPlayerInfoUpdatePacket, made accessible at construction;
	 * buildPlayerInfoPackets overwrites it on the third packet.
	 */
	private final Field entriesField = ReflectionUtil.getAccessibleField(
		ClientboundPlayerInfoUpdatePacket.class,
		"b");

	/**
	 * Field c declared on ServerCommonPacketListenerImpl. getNetworkChannel reads it from a
	 * player's field c and casts the value to NetworkManager.
	 */
	private final Field connectionField = ReflectionUtil.getAccessibleField(
		ServerCommonPacketListenerImpl.class,
		"c");

	@Override
	public Object createFakePlayer(Object profile, World world) {
		final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();
		// Takes a fourth argument from ClientInformation.a(), which the 1.19 R3 constructor call
		// does not pass.
		final EntityPlayer fakePlayer = new EntityPlayer(server, nmsWorld, (GameProfile) profile, ClientInformation.a());

		// Must run after the EntityPlayer exists, because it builds the connection around this
		// instance and assigns it to the player's field c.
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
		final NetworkManager netMan = (NetworkManager) this.connectionField.get(origPlayer.c);

		// Returns field n of the NetworkManager; for fake players, attachConnection puts an
		// EmbeddedChannel in that same field.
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
	public Object[] buildPlayerInfoPackets(Object npc, Object profile) throws Exception {
		// create packets
		final Object[] packets = new Object[]{
			new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, (EntityPlayer) npc),
			new PacketPlayOutSpawnEntity((EntityHuman) npc),
			new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.d, (EntityPlayer) npc),
		};

		// update remove player info packet
		//noinspection JavaReflectionMemberAccess
		this.entriesField.set(
			packets[2],
			Collections.singletonList(
				new ClientboundPlayerInfoUpdatePacket.b(
					((GameProfile) profile).getId(),
					(GameProfile) profile,
					false,
					1,
					null,
					null,
					null
				)
			)
		);

		// Index 1 is a PacketPlayOutSpawnEntity here, where 1.19 R3 used
		// PacketPlayOutNamedEntitySpawn. Index 2's entries now hold a single entry built from the
		// profile.
		return packets;
	}

	@Override
	public Object buildRelMoveLookPacket(int id, Location location) {
		// All position deltas are zero. Angles map 360 degrees onto 256 steps, so pitch -45 gives
		// -32, and yaw 180 gives int 128, which wraps to byte -128.
		return new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(
			id,
			(short) 0,
			(short) 0,
			(short) 0,
			(byte) (int) (location.getYaw() * 256.f / 360.f),
			(byte) (int) (location.getPitch() * 256.f / 360.f),
			false);
	}

	@Override
	public Object buildSpawnLivingPacket(Object npc) {
		return new PacketPlayOutSpawnEntity((net.minecraft.world.entity.Entity) npc);
	}

	@Override
	public Object buildHeadRotationPacket(Object npc, float yaw) {
		return new PacketPlayOutEntityHeadRotation(
			(net.minecraft.world.entity.Entity) npc,
			(byte) (int) (yaw * 256.f / 360.f));
	}

	@Override
	public Object buildTeleportPacket(Object npc) {
		return new PacketPlayOutEntityTeleport((net.minecraft.world.entity.Entity) npc);
	}

	@Override
	public Object buildAnimationPacket(Object npc, int animation) {
		return new PacketPlayOutAnimation((net.minecraft.world.entity.Entity) npc, animation);
	}

	@Override
	public Object buildEntityStatusPacket(Object npc, byte status) {
		return new PacketPlayOutEntityStatus((net.minecraft.world.entity.Entity) npc, status);
	}

	@Override
	public Object buildMetadataPacket(Object npc, int entityId) {
		final net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) npc;
		// On this version al is called to obtain the DataWatcher. Its c() result goes into the
		// packet under the caller's entityId.
		final DataWatcher dataWatcher = e.al();

		return new PacketPlayOutEntityMetadata(entityId, dataWatcher.c());
	}

	@Override
	public Object buildDestroyPacket(int entityId) {
		return new PacketPlayOutEntityDestroy(new int[]{ entityId });
	}

	@Override
	@Nullable
	public Object buildOptionalPacket(int targetEntityId) {
		// Built fresh on every call, so the result is not null.
		return new ClientboundHurtAnimationPacket(targetEntityId, 0);
	}

	/**
	 * Gives the fake player a connection whose NetworkManager channel is an EmbeddedChannel, so
	 * the channel exists only in memory.
	 */
	private void attachConnection(EntityPlayer npc) {
		final NetworkManager netMan = new NetworkManager(EnumProtocolDirection.a);
		final CommonListenerCookie cookie = new CommonListenerCookie(npc.fQ(), 0, ClientInformation.a());

		// The channel must be set before the attribute call below, which reads it back through
		// netMan.n.
		netMan.n = new EmbeddedChannel();

		// Stores EnumProtocol.b.b(EnumProtocolDirection.a) under the NetworkManager.e key, using
		// the same direction a that the manager was built with.
		netMan.n.attr(NetworkManager.e).set(EnumProtocol.b.b(EnumProtocolDirection.a));

		// Assigns the connection to the player's field c, the same field getNetworkChannel reads
		// on real players.
		npc.c = new PlayerConnection(
			((CraftServer) Bukkit.getServer()).getServer(),
			netMan,
			npc,
			cookie);
	}
}
