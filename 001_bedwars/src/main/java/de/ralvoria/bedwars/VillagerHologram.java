/*
 * Shows a villager to chosen players only by sending packets for an NMS entity, without spawning
 * it in the world. applySettings must run first: it builds the NMS entity, takes its entity id,
 * applies name, location and baby state, and prepares the spawn and metadata packets. showTo,
 * sendUpdate, updateFor and hideFrom then send spawn, metadata, position and rotation, and destroy
 * packets to a single player, and equipment is kept in an Equipment store that copyFrom can copy
 * between villager skins.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class VillagerHologram extends AbstractHologramSkin<VillagerSpawnData> implements PlayerVisible, EquipmentHolder {
	
	@Getter
	private String name;
	@Getter
	private int id;
	/**
	 * Rebuilt by refreshMetadata and sent by showTo; stays null if applySettings failed before
	 * building it.
	 */
	private volatile Object spawnPacket;
	private Object updatePacket;
	@Getter
	private final Equipment equipmentStore = new Equipment(this);
	
	public VillagerHologram(final HologramWorld world, final Location loc) {
		super(world, loc);
	}

	@Override
	public EntityKind getKind() {
		return EntityKind.VILLAGER;
	}
	
	@Override
	public EntityType getEntityType() {
		return EntityType.VILLAGER;
	}

	@Override
	public float getWidth() {
		return 0.6f;
	}

	@Override
	public float getHeight() {
		return 1.95f;
	}

	@Override
	@Nullable
	public VarSound getDamageSound() {
		return SoundEffects.ENTITY_VILLAGER_HURT;
	}

	@Override
	@Nullable
	public VarSound getDeathSound() {
		return SoundEffects.ENTITY_VILLAGER_DEATH;
	}

	@Override
	public void applySettings(final VillagerSpawnData data) {
		this.name = data.name;
		// id holds the profession value from the spawn data.
		this.id = data.profession;

		// Any failure while building the entity is printed, and the fields set before it keep
		// their values.
		try {
			this.nmsEntity = ServerVersion.getNms().createNmsEntity(EntityType.VILLAGER, this.location.getWorld());
			this.entityId = this.getBukkitEntity().getEntityId();

			this.setLocation(this.location, true);

			if (this.name != null)
				this.setCustomName(this.name);

			if (data.baby)
				((Ageable) this.getBukkitEntity()).setBaby();

			// The spawn packet is built after name, location and baby state are set so it carries
			// them.
			this.refreshMetadata();
			this.updatePacket = this.createMetadataPacket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void showTo(final Player p) {
		ServerVersion.getNms().sendPacket(p, this.spawnPacket);

		// On servers from minor version 15 up, metadata is sent as its own packet after the spawn
		// packet.
		if (ServerVersion.getCurrentHandler().getMinorVersion() >= 15) // 1.15+ only
			this.sendMetadata(p);
		
		this.equipmentStore.sendTo(p);
	}

	public void sendUpdate(final Player p) {
		ServerVersion.getNms().sendPacket(p, this.updatePacket);
	}

	@Override
	public void updateFor(final Player p, boolean noHeadNeedRotation) {
		// When the head needs rotation, a teleport packet comes first so the player sees the
		// entity at its location before the head rotation packet.
		if (!noHeadNeedRotation) {
			// Moves the entity to its location for this player before sending the rotation packet.
			final Object teleportPacket = ServerVersion.getNmsExt().createTeleportPacket(this.nmsEntity);
			
			ServerVersion.getNms().sendPacket(p, teleportPacket);
		}
		
		final Object packet = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());

		ServerVersion.getNms().sendPacket(p, packet);
	}

	@Override
	public void hideFrom(final Player p) {
		ServerVersion.getNms().sendPacket(p, ServerVersion.getNmsExt().createDestroyPacket(this.entityId));
	}

	@Override
	public void refreshMetadata() {
		// Needs nmsEntity from applySettings; calling it earlier passes null to the packet
		// factory.
		this.spawnPacket = ServerVersion.getNmsExt().createSpawnLivingPacket(this.nmsEntity);
	}

	@Override
	public void copyFrom(AbstractHologramSkin<?> source) {
		super.copyFrom(source);
		
		// Equipment is copied only from a skin of the same kind, which is what makes the cast
		// below a VillagerHologram.
		if (source.getKind() != this.getKind())
			return;
		
		equipmentStore.copyFrom(
			((VillagerHologram) source).equipmentStore);
	}

	@Override
	public Equipment getEquipmentSet() {
		return this.getEquipmentStore();
	}
	
}
