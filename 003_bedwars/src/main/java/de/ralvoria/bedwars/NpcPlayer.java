/*
 * Represents a player-shaped NPC that exists only through packets sent to selected viewers. It is
 * built by reflection on the server's internal player class, with branches for older protocol
 * versions. load creates a game profile with a random id and an empty name, then the internal
 * player entity, then a fixed array of packets; a skin lookup by uuid later fills in the metadata
 * slot. show sends the player-list entry, the spawn packet and any metadata, removes the list
 * entry after a delay, and finishes with the tracker and a position update. Health, hurt and death
 * work as for the armor-stand line but use player sounds.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;

import de.ralvoria.bedwars.holographic.Hologram;
import de.ralvoria.bedwars.holographic.HologramEntity;
import de.ralvoria.bedwars.holographic.HologramManager;
import de.ralvoria.bedwars.holographic.Living;
import de.ralvoria.bedwars.holographic.Trackable;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ReflectionUtil;
import de.ralvoria.bedwars.versions.NMSClass;
import de.ralvoria.bedwars.versions.Version;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.minecraft.util.com.mojang.authlib.properties.Property;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class NpcPlayer extends HologramEntity<NpcData> implements Trackable, Living {

	/**
	 * Owner of the skin to request; null skips the lookup. It is protected so SelfNpcPlayer can
	 * swap it per viewer.
	 */
	protected UUID uuid;
	/**
	 * Held as Object because the GameProfile class differs by version; setCustomName rewrites its
	 * name field.
	 */
	private Object profile;

	private final Hologram tracker = new Hologram(this);

	// packets
	private Object[] packets;
	private Object destroyPacket;

	public NpcPlayer(HologramManager manager, Location location) {
		super(manager, location);
	}

	// implement HologramEntity

	@Override
	public EntityKind getType() {
		return EntityKind.NPC;
	}

	@Override
	public float getWidth() {
		return 0.6f;
	}

	@Override
	public float getHeight() {
		return 1.8f;
	}

	@Override
	public void load(NpcData data) {
		String randomName = "";
		uuid = data.uuid;

		try {
			final Object craftServer = NMSClass.craftServer.cast(Bukkit.getServer());
			final Object server = craftServer.getClass().getMethod("getServer").invoke(craftServer);
			// create entity handle
			final Object craftWorld = NMSClass.craftWorld.cast(location.getWorld());
			final Object worldServer = craftWorld.getClass().getMethod("getHandle").invoke(craftWorld);

			Object enumGamemode = null;

			final Object playerInteractManager;

			if(Version.getCurrent().getVersionNumber() >= 14)
				playerInteractManager = NMSClass.playerInteractManager.getDeclaredConstructor(new Class[] {NMSClass.worldServer})
						.newInstance(worldServer);
			else
				playerInteractManager = NMSClass.playerInteractManager.getDeclaredConstructor(new Class[] {NMSClass.world})
						.newInstance(worldServer);
			
			// Version 8 and later use the com.mojang GameProfile. Older versions with patch 9 or
			// higher use the copy under net.minecraft.util; the rest build that copy by
			// reflection, passing the random id as a string.
			if(Version.getCurrent().getVersionNumber() >= 8)
				profile = new GameProfile(UUID.randomUUID(), randomName);
			else if(Version.getCurrent().getPatchNumber() >= 9)
				profile = new net.minecraft.util.com.mojang.authlib.GameProfile(UUID.randomUUID(), randomName);
			else
				profile = net.minecraft.util.com.mojang.authlib.GameProfile.class.getConstructor(String.class, String.class)
						.newInstance(UUID.randomUUID()
								.toString(), randomName);
			
			// Parameter types come from the runtime classes of the arguments, so the lookup
			// matches this version's exact constructor. The profile must exist before
			// setCustomName below, which writes its name field.
			entityHandle = NMSClass.entityPlayer.getDeclaredConstructor(new Class[] {NMSClass.minecraftServer, worldServer.getClass(), profile.getClass(), playerInteractManager.getClass()})
					.newInstance(server, worldServer, profile, playerInteractManager);
			// Slots: 0 is the player-list add, 1 the named spawn, 2 the player-list remove, and 3
			// the skin metadata, which stays null until a skin arrives. The array is allocated
			// before requestSkin because its callback writes slot 3.
			packets = new Object[4];

			// fetch skin
			requestSkin();

			// custom  name
			setCustomName(data.name);

			// create packets
			Object dummyArrayPlayer = Array.newInstance(NMSClass.entityPlayer, 1);
			((Object[]) dummyArrayPlayer)[0] = entityHandle;
			
			setLocation(location);
			
			// The entity goes into a one-element array typed as the internal player class,
			// matching the array parameter that the player-info constructor or factory expects.
			if(Version.getCurrent().getVersionNumber() >= 8) {
				packets[0] = NMSClass.packetPlayerInfo.getDeclaredConstructor(new Class[] {NMSClass.enumPlayerInfoAction, dummyArrayPlayer.getClass()})
						.newInstance(NMSClass.playerInfoAddPlayer, dummyArrayPlayer);
				packets[2] = NMSClass.packetPlayerInfo.getDeclaredConstructor(new Class[] {NMSClass.enumPlayerInfoAction, dummyArrayPlayer.getClass()})
				.newInstance(NMSClass.playerInfoRemovePlayer, dummyArrayPlayer);
			} else if(Version.getCurrent().getPatchNumber() >= 9) {
				packets[0] = NMSClass.packetPlayerInfo.getMethod("addPlayer", dummyArrayPlayer.getClass())
						.invoke(null, (Object[]) dummyArrayPlayer);
				packets[2] = NMSClass.packetPlayerInfo.getMethod("removePlayer", dummyArrayPlayer.getClass())
						.invoke(null, (Object[]) dummyArrayPlayer);
			} else {
				// The oldest protocol takes a name, a boolean and an int instead of the entity.
				// The add slot passes true and the remove slot false, both with an empty name.
				packets[0] = NMSClass.packetPlayerInfo.getDeclaredConstructor(new Class[] {String.class, boolean.class, int.class})
						.newInstance("", true, 0);

				packets[2] = NMSClass.packetPlayerInfo.getDeclaredConstructor(new Class[] {String.class, boolean.class, int.class})
						.newInstance("", false, 0);
			}

			entityId = (int) entityHandle.getClass().getMethod("getId").invoke(entityHandle);
			
			packets[1] = NMSClass.packetNamedEntitySpawn.getDeclaredConstructor(new Class[] {NMSClass.entityHuman})
					.newInstance(entityHandle);
			// The id array is wrapped so newInstance passes it as the single constructor argument.
			destroyPacket = NMSClass.packetEntityDestroy.getDeclaredConstructor(new Class[] {int[].class})
					.newInstance(new Object[] {new int[]{entityId}});
		} catch(InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the skin of the uuid and builds the metadata packet with it
	 */
	protected void requestSkin() {
		// Without a uuid no skin is fetched and slot 3 keeps its current value.
		if(uuid == null)
			return;
		
		// The callback stores the skin's data and signature as the profile's textures property,
		// applies skin parts to the entity, and builds the metadata packet from the entity's data
		// watcher into slot 3. show reads slot 3 when it runs, so only viewers shown after the
		// callback receive the skin.
		BedwarsUtil.requestSkin(uuid, skinData -> {
			if(Version.getCurrent().getVersionNumber() >= 8)
				((GameProfile) profile).getProperties()
						.put("textures", new com.mojang.authlib.properties.Property("textures", new String(skinData.getData()), new String(skinData.getSignature())));
			else
				((net.minecraft.util.com.mojang.authlib.GameProfile) profile).getProperties()
						.put("textures", new Property("textures", new String(skinData.getData()), new String(skinData.getSignature())));
			
			try{
				// metadata packet
				final Object watcher = entityHandle.getClass().getMethod("getDataWatcher").invoke(entityHandle);
				Version.getCurrent().applySkinParts((Object) entityHandle);
				packets[3] = NMSClass.packetEntityMetadata.getConstructor(new Class[] {int.class, watcher.getClass(), boolean.class})
						.newInstance(entityId, watcher, true);
			} catch(Exception e){
				e.printStackTrace();
			}
		});
	}

	@Override
	public void hurt(Player p, float amount) {
		try {
			// damage gets the resulting absolute health; the hurt status and sound follow only
			// when the hit does not kill.
			if(!damage(getHealth() - amount)) {
				// hurt packet
				final Object packet = NMSClass.packetEntityStatus.getDeclaredConstructor(NMSClass.entity, byte.class).newInstance(entityHandle, (byte) 2);
				Version.getCurrent().sendPacket(p, packet);

				SoundEffects.ENTITY_PLAYER_HURT.play(getLocation());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean damage(float amount) {
		try {
			final float health = getHealth();

			// A kill needs the new value at 0 or below and the old value at 1 or more. For
			// example, health 1.5 hit for 2 sets -0.5, which triggers the death status, the sound
			// and removal 40 ticks later, and returns true.
			NMSClass.entityLiving.getMethod("setHealth", float.class).invoke(entityHandle, amount);

			// send death packet?
			if(amount <= 0 && health >= 1) {
				// send death packet
				final Object packet = NMSClass.packetEntityStatus.getDeclaredConstructor(NMSClass.entity, byte.class).newInstance(entityHandle, (byte) 3);

				for(Player p : EntityUtil.getNearbyPlayers(location, Bukkit.getViewDistance() * 16))
					Version.getCurrent().sendPacket(p, packet);

				SoundEffects.ENTITY_PLAYER_DEATH.play(getLocation());

				// destroy entity delayed to show animation
				new BukkitRunnable() {
					@Override
					public void run() {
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
		} catch(Exception e) {
			e.printStackTrace();
			return -1f;
		}
	}

	/**
	 * The list entry is sent before the spawn packet and is removed 25 ticks later, about 1.25
	 * seconds, rather than at once; the metadata slot is skipped while no skin has arrived.
	 */
	@Override
	protected void show(final Player p) {
		// spawn
		Version.getCurrent().sendPacket(p, packets[0]);

		Version.getCurrent().sendPacket(p, packets[1]);

		// metadata
		if(packets[3] != null)
			Version.getCurrent().sendPacket(p, packets[3]);

		// remove player after few ticks
		new BukkitRunnable() {
			@Override
			public void run() {
				Version.getCurrent().sendPacket(p, packets[2]);
			}
		}.runTaskLaterAsynchronously(MBedwars.instance, 25);

		// tracker
		getTracker().send(p);

		// teleport
		sendSpawn(p);
	}

	@Override
	protected void hide(Player p) {
		// A null spawn packet means load failed before building it, so nothing was shown and no
		// destroy is sent.
		if(packets[1] == null)
			return;

	    Version.getCurrent().sendPacket(p, destroyPacket);
	}
	
	/**
	 * Sends the spawn packets to player
	 */
	@Override
	public void sendSpawn(Player p){
		// A teleport to the handle's position, followed by a head rotation that uses the same
		// 256-steps-per-turn byte as yaw; yaw 270 gives 192, which the cast stores as -64.
		try{
			// teleport packet
			Object teleport = NMSClass.packetEntityTeleport.getDeclaredConstructor(new Class[] {NMSClass.entity})
					.newInstance(entityHandle);

			Object head = NMSClass.packetEntityHeadRotation.getDeclaredConstructor(new Class[] {NMSClass.entity, byte.class})
				.newInstance(entityHandle, (byte) ((int) (location.getYaw() * 256.0F / 360.0F)));

			// send packets
			Version.getCurrent().sendPacket(p, teleport);
			Version.getCurrent().sendPacket(p, head);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void setCustomName(final @Nullable String name){
		final String[] splitted;
		String profileName = "";
		String returnName = null;

		// The split pattern matches a literal backslash followed by n, not a newline character. A
		// single-line name under 16 bytes in the default charset becomes the profile name and
		// clears the entity's custom name. Any other name goes to the custom name and leaves the
		// profile name empty.
		if(name != null){
			// seperate line breaks!
			splitted = name.split("\\\\n");

			// short single-line names fit into the profile, others are shown as custom name
			if(splitted.length == 1 && splitted[0].getBytes().length < 16)
				profileName = name;
			else
				returnName = name;
		}
		
		// The name field is located by reflection on whichever profile class this version uses.
		try{
			// entity name on client
			super.setCustomName(returnName);

			// profile name
			ReflectionUtil.findField(profile.getClass(), "name").set(profile, profileName);
		} catch(IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public UUID getUuid(){
		return uuid;
	}

	@Override
	public Hologram getTracker(){
		return tracker;
	}
}
