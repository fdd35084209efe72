/*
 * Implements the abstract NmsAdapter operations against the CraftBukkit v1_19_R2 server classes,
 * passing everything as Object so callers need no link to them. The one piece of state is a
 * reflected field of ClientboundPlayerInfoUpdatePacket. It is looked up once in the constructor
 * and written by createSpawnPackets to swap in a player-info entry built from the caller's
 * profile. Every other method casts its arguments, so mismatched objects fail with a
 * ClassCastException, and builds a single packet without sending it.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.Collections;

import net.minecraft.network.protocol.game.PacketPlayOutEntity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R2.CraftServer;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;

public class NmsAdapter1_19R2 extends NmsAdapter {

	/**
	 * Looked up once and reused on every createSpawnPackets call; this class only writes it, never
	 * reads it.
	 */
	private final Field infoField;

	public NmsAdapter1_19R2(){
		this.infoField = ReflectionUtil.getField(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.class, "b");
	}

	@Override
	public Object createEntityPlayer(Object profile, org.bukkit.World world){
		@SuppressWarnings("resource") final net.minecraft.server.dedicated.DedicatedServer server = ((CraftServer) Bukkit.getServer()).getServer();
		@SuppressWarnings("resource") final net.minecraft.server.level.WorldServer handle = ((CraftWorld) world).getHandle();

		return new net.minecraft.server.level.EntityPlayer(server, handle, (GameProfile) profile);
	}

	@Override
	public org.bukkit.entity.Entity toBukkitEntity(Object entity) throws Exception{
		return ((net.minecraft.world.entity.Entity) entity).getBukkitEntity();
	}

	@Override
	public Object getConnection(org.bukkit.entity.Player player){
		return ((CraftPlayer) player).getHandle().b.b.m;
	}

	@Override
	public void setLocation(Object entity, Location location){
		final net.minecraft.world.entity.Entity nmsEntity = (net.minecraft.world.entity.Entity) entity;

		((net.minecraft.world.entity.Entity) entity).b(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		nmsEntity.l(location.getYaw());
	}

	@Override
	public Object[] createSpawnPackets(Object player, Object profile) throws Exception{
		// The three slots are filled in sending order: an info packet built from player, the named
		// spawn, and a second info packet whose entries are then overwritten.
		final Object[] packets = new Object[3];

		packets[0] = new net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket(
			net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.a.a,
			(net.minecraft.server.level.EntityPlayer) player
		);
		// Here the player is spawned with the named entity spawn packet.
		packets[1] = new net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn((net.minecraft.world.entity.player.EntityHuman) player);
		packets[2] = new net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket(
			net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.a.d,
			(net.minecraft.server.level.EntityPlayer) player
		);

		// The entry takes its id and profile from the profile argument rather than from player, so
		// the third packet can describe a profile other than the one the player entity was made
		// from. If the reflected field cannot be written, Field.set throws, and the error leaves
		// through the method's throws clause.
		final net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.b info = new net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.b(
			((GameProfile) profile).getId(),
			(GameProfile) profile,
			false,
			1,
			null,
			null,
			null
		);

		// replace the entries of the third packet with one built from the given profile
		infoField.set(packets[2], Collections.singletonList(info));

		return packets;
	}

	@Override
	public Object createRelMoveLookPacket(int entityId, Location location){
		// Position deltas stay zero and only the angles vary; yaw 180 becomes 128, which the byte
		// cast turns into -128.
		return new PacketPlayOutEntity.PacketPlayOutRelEntityMoveLook(
			entityId,
			(short) 0, (short) 0, (short) 0,
			(byte) (int) (location.getYaw() * 256 / 360), (byte) (int) (location.getPitch() * 256 / 360),
			false
		);
	}

	@Override
	public Object createSpawnPacket(Object entity){
		// Accepts any Entity, since the cast is only to the base entity class.
		return new net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity((net.minecraft.world.entity.Entity) entity);
	}

	@Override
	public Object createHeadRotationPacket(Object entity, float yaw){
		return new net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation((net.minecraft.world.entity.Entity) entity, (byte) (int) (yaw * 256 / 360));
	}

	@Override
	public Object createTeleportPacket(Object entity){
		return new net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport((net.minecraft.world.entity.Entity) entity);
	}

	@Override
	public Object createAnimationPacket(Object entity, int animation){
		return new net.minecraft.network.protocol.game.PacketPlayOutAnimation((net.minecraft.world.entity.Entity) entity, animation);
	}

	@Override
	public Object createStatusPacket(Object entity, byte status){
		return new net.minecraft.network.protocol.game.PacketPlayOutEntityStatus((net.minecraft.world.entity.Entity) entity, status);
	}

	@Override
	public Object createMetadataPacket(Object entity, int entityId){
		final net.minecraft.network.syncher.DataWatcher watcher = ((net.minecraft.world.entity.Entity) entity).al();

		// The packet is built from the caller's entityId and the value of watcher.c(), not from
		// the watcher object itself.
		return new net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata(entityId, watcher.c());
	}

	@Override
	public Object createDestroyPacket(int entityId){
		return new net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy(new int[] { entityId });
	}
}
