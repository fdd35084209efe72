/*
 * Represents one armor-stand entity that exists only as packets sent to chosen players. It is
 * built through reflection on the server's internal classes, so one code path covers several game
 * versions. load creates the internal entity, reads its id and prepares the spawn and destroy
 * packets. show replays them to a viewer, then sends the tracker and a position update. Health
 * lives on the internal entity: hurt lowers it through damage, which on reaching zero broadcasts a
 * death status and removes the owning hologram two seconds later.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.holographic.Hologram;
import de.ralvoria.bedwars.holographic.HologramEntity;
import de.ralvoria.bedwars.holographic.HologramManager;
import de.ralvoria.bedwars.holographic.Living;
import de.ralvoria.bedwars.holographic.Trackable;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.versions.NMSClass;
import de.ralvoria.bedwars.versions.Version;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ArmorStandLine extends HologramEntity<ArmorStandData> implements Trackable, Living {

	/**
	 * Tracker built around this entity; show sends it to each viewer after the spawn packet.
	 */
	private final Hologram tracker = new Hologram(this);

	// packets
	private Object spawnPacket, destroyPacket;

	/**
	 * Set from the data at the end of load. When true, the reported size is halved: 0.5 wide
	 * becomes 0.25 and 1.975 tall becomes 0.9875.
	 */
	private boolean small;
	
	public ArmorStandLine(HologramManager manager, Location location) {
		super(manager, location);
	}

	// implement HologramEntity

	@Override
	public EntityKind getType() {
		return EntityKind.ARMOR_STAND;
	}
	
	@Override
	public float getWidth() {
		return small ? (0.5f / 2f) : 0.5f;
	}
	
	@Override
	public float getHeight() {
		return small ? (1.975f / 2f) : 1.975f;
	}
	
	@Override
	public void load(ArmorStandData data) {
		try {
			// create entity handle
			final Object craftWorld = NMSClass.craftWorld.cast(location.getWorld());
			final Object worldServer = craftWorld.getClass().getMethod("getHandle").invoke(craftWorld);
			
			// Versions up to 13 take only the world in the constructor. Later ones also need the
			// ARMOR_STAND entry, read from a static field of the entity-type registry.
			if(Version.getCurrent().getVersionNumber() <= 13)
				entityHandle = NMSClass.entityArmorStand.getDeclaredConstructor(NMSClass.world)
						.newInstance(worldServer);
			else
				entityHandle = NMSClass.entityArmorStand.getDeclaredConstructor(NMSClass.entityTypes, NMSClass.world)
						.newInstance(NMSClass.entityTypes.getField("ARMOR_STAND").get(null), worldServer);
			
			// create packets
			entityId = (int) NMSClass.entity.getMethod("getId").invoke(entityHandle);
			// Built once from the entity id and reused for every hide.
			destroyPacket = NMSClass.packetEntityDestroy.getDeclaredConstructor(new Class[] {int[].class})
					.newInstance(new int[] {entityId});
			
			// Position, custom name and the data applied to the Bukkit view of the same handle are
			// all set before the spawn packet is constructed below.
			setLocation(location);
			
			// custom  name
			setCustomName(data.name);
			
			// apply data to the bukkit entity
			data.apply((ArmorStand) NMSClass.entity.getMethod("getBukkitEntity")
					.invoke(entityHandle), this);
			
			// self created packets
			spawnPacket = NMSClass.packetSpawnEntityLiving.getDeclaredConstructor(new Class[] {NMSClass.entityLiving})
					.newInstance(entityHandle);
			
			// Only a non-null value changes small; null keeps the previous setting.
			if(data.small != null)
				this.small = data.small;
		} catch(Exception e) {
			// A failure is printed and leaves later fields unset, so the packets may stay null.
			e.printStackTrace();
		}
	}

	/**
	 * Order for each viewer: spawn packet, then metadata on version 15 and later, then the
	 * tracker, then a teleport and rotation through sendSpawn.
	 */
	@Override
	protected void show(final Player p) {
		// spawn
		Version.getCurrent().sendPacket(p, spawnPacket);

		// metadata
		if(Version.getCurrent().getVersionNumber() >= 15)
			sendMetadata(p);

		// tracker
		getTracker().send(p);

		// teleport
		sendSpawn(p);
	}

	@Override
	protected void hide(Player p) {
		Version.getCurrent().sendPacket(p, destroyPacket);
	}

	@Override
	public void sendSpawn(Player p) {
		try {
			// The teleport places the client copy at the handle's position. The move-look packet
			// after it carries rotation only, with zero movement deltas.
			Object teleport = NMSClass.packetEntityTeleport.getDeclaredConstructor(new Class[] {NMSClass.entity})
					.newInstance(entityHandle);
			
			Version.getCurrent().sendPacket(p, teleport);
			
			Object relMove = null;
			
			// The delta parameter types differ by version: short from 14, long from 9 to 13, and
			// byte before 9. Yaw and pitch map to a byte of 256 steps per turn: yaw 90 gives 64,
			// and yaw 180 gives 128, which the byte cast turns into -128.
			if(Version.getCurrent().getVersionNumber() >= 14)
				relMove = NMSClass.packetRelEntityMoveLook.getDeclaredConstructor(new Class[] {int.class, short.class, short.class, short.class, byte.class, byte.class, boolean.class})
						.newInstance(entityId, (short) 0, (short) 0, (short) 0,
								(byte) ((int) (location.getYaw() * 256.0F / 360.0F)),
								(byte) ((int) (location.getPitch() * 256.0F / 360.0F)),
								false);
			else if(Version.getCurrent().getVersionNumber() >= 9)
				relMove = NMSClass.packetRelEntityMoveLook.getDeclaredConstructor(new Class[] {int.class, long.class, long.class, long.class, byte.class, byte.class, boolean.class})
						.newInstance(entityId, (long) 0, (long) 0, (long) 0,
								(byte) ((int) (location.getYaw() * 256.0F / 360.0F)),
								(byte) ((int) (location.getPitch() * 256.0F / 360.0F)),
								false);
			else
				relMove = NMSClass.packetRelEntityMoveLook.getDeclaredConstructor(new Class[] {int.class, byte.class, byte.class, byte.class, byte.class, byte.class, boolean.class})
						.newInstance(entityId, (byte) 0, (byte) 0, (byte) 0,
								(byte) ((int) (location.getYaw() * 256.0F / 360.0F)),
								(byte) ((int) (location.getPitch() * 256.0F / 360.0F)),
								false);
			
			Version.getCurrent().sendPacket(p, relMove);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void hurt(Player p, float amount) {
		try {
			// The status packet with value 2 is built first but is sent only to the hitting
			// player, and only when the hit does not kill.
			final Object packet = NMSClass.packetEntityStatus.getDeclaredConstructor(NMSClass.entity, byte.class).newInstance(entityHandle, (byte) 2);

			// damage takes the new absolute health, so the amount is subtracted here; for example,
			// health 20 hit for 5 calls damage(15).
			if(!damage(getHealth() - amount)) {
				Version.getCurrent().sendPacket(p, packet);
				SoundEffects.ENTITY_ARMOR_STAND_HIT.play(getLocation());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The argument is the health to set, not a loss. The death path runs only when the new value
	 * is 0 or below and the old one was at least 1. A further hit on a dead stand, or a failed
	 * getHealth reading of -1, therefore returns false without a second death.
	 */
	@Override
	public boolean damage(float amount) {
		try {
			final float health = getHealth();

			NMSClass.entityLiving.getMethod("setHealth", float.class).invoke(entityHandle, amount);

			// send death packet?
			if(amount <= 0 && health >= 1) {
				// send death packet
				final Object packet = NMSClass.packetEntityStatus.getDeclaredConstructor(NMSClass.entity, byte.class).newInstance(entityHandle, (byte) 3);

				// The radius is the view distance in chunks times 16 blocks; for example, 10
				// chunks give 160 blocks.
				for(Player p : EntityUtil.getNearbyPlayers(location, Bukkit.getViewDistance() * 16))
					Version.getCurrent().sendPacket(p, packet);

				SoundEffects.ENTITY_ARMOR_STAND_BREAK.play(getLocation());

				// destroy entity delayed to show animation
				new BukkitRunnable(){
					@Override
					public void run(){
						// Runs 40 ticks later, about two seconds at 20 ticks per second, so the
						// death animation can play before the whole hologram is removed.
						hologram.remove();
					}
				}.runTaskLaterAsynchronously(MBedwars.instance, 40);

				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public float getHealth() {
		try {
			return (float) NMSClass.entityLiving.getMethod("getHealth").invoke(entityHandle);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
			// -1 marks a failed read; because it is below 1, damage treats the stand as already
			// dead.
			return -1f;
		}
	}

	@Override
	public void setCustomName(final @Nullable String name) {
		updateCustomName(name);
	}

	// implement Trackable

	@Override
	public Hologram getTracker() {
		return tracker;
	}
}
