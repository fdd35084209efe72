/*
 * Builds the NMS objects and packets for a fake player and other entities on a 1.19 R3 server, by
 * casting the plain Object arguments of NmsPacketAdapter to server types. createFakePlayer yields
 * the EntityPlayer that the packet builders later take back as their Object argument.
 * getNetworkChannel reaches a player's channel through a reflected field. buildPlayerInfoPackets
 * returns two ClientboundPlayerInfoUpdatePacket instances around a spawn packet, and the last
 * one's entries are replaced by reflection. Objects of the wrong type throw ClassCastException at
 * the casts.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.util.Collections;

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
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class NmsAdapter1_19R3 extends NmsPacketAdapter {

	/**
	 * Field b of ClientboundPlayerInfoUpdatePacket, made accessible once per adapter instance so
	 * buildPlayerInfoPackets can overwrite it on the removal packet.
	 */
	private final Field entriesField = ReflectionUtil.getAccessibleField(
		ClientboundPlayerInfoUpdatePacket.class,
		"b");

	/**
	 * Field h of PlayerConnection; getNetworkChannel casts the value it reads to NetworkManager.
	 */
	private final Field networkManagerField = ReflectionUtil.getAccessibleField(
		PlayerConnection.class,
		"h");

	@Override
	public Object createFakePlayer(Object profile, World world) {
		final DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
		final WorldServer nmsWorld = ((CraftWorld) world).getHandle();

		// The profile must be a GameProfile. No connection is attached here, unlike
		// createFakePlayer in the 1.20 adapters.
		return new EntityPlayer(server, nmsWorld, (GameProfile) profile);
	}

	@Override
	public Entity getBukkitEntity2(Object nmsEntity) throws Exception {
		return ((net.minecraft.world.entity.Entity) nmsEntity).getBukkitEntity();
	}

	@Override
	public Object getNetworkChannel(Player player) throws Exception {
		final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		// Reads the reflected field h from the player's field b and casts it to NetworkManager;
		// the channel returned is that manager's field m.
		final NetworkManager netMan = (NetworkManager) this.networkManagerField.get(entityPlayer.b);

		return netMan.m;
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

		e.r(location.getYaw());
	}

	/**
	 * Builds all three packets from npc first, then overwrites the third packet's entries;
	 * reflection errors propagate as checked exceptions.
	 */
	@Override
	public Object[] buildPlayerInfoPackets(Object npc, Object profile) throws Exception {
		// create packets
		final Object[] packets = new Object[]{
			new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.a, (EntityPlayer) npc),
			new PacketPlayOutNamedEntitySpawn((EntityHuman) npc),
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

		// Index 1 is a PacketPlayOutNamedEntitySpawn. Index 2 now carries exactly one entry, built
		// from the profile argument rather than from npc.
		return packets;
	}

	@Override
	public Object buildRelMoveLookPacket(int entityId, Location location) {
		// All three position deltas are zero, so only the angles change. Angles are scaled to 256
		// steps per turn: yaw 90 gives 90*256/360 = 64, and yaw 270 gives int 192, which the byte
		// cast wraps to -64.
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
		// Uses the same angle scaling as buildRelMoveLookPacket, so yaw 45 becomes byte 32.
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
		// On this version aj is called to obtain the DataWatcher. Its c() result is sent under the
		// caller's entityId, not under an id read from the entity.
		final DataWatcher dataWatcher = e.aj();

		return new PacketPlayOutEntityMetadata(entityId, dataWatcher.c());
	}

	@Override
	public Object buildDestroyPacket(int targetEntityId) {
		return new PacketPlayOutEntityDestroy(new int[]{ targetEntityId });
	}

	@Override
	@Nullable
	public Object buildOptionalPacket(int targetEntityId) {
		// A new packet is built on each call, so the result is never null.
		return new ClientboundHurtAnimationPacket(targetEntityId, 0);
	}
}
