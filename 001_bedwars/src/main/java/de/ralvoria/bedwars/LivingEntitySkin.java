/*
 * Shows any living entity type to viewers through packets. setEntityType does the main work: it
 * hides the skin from current viewers, creates a new NMS entity of that type, reads its size and
 * sounds, rebuilds the destroy and spawn packets and shows the skin again. applySettings stores
 * the name before switching the type so that the switch applies it to the new entity.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.skin.LivingEntityHologramSkin;
import de.ralvoria.bedwars.tools.NMSHelper;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.VarSound;

import java.util.List;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class LivingEntitySkin extends AbstractHologramSkin<EntitySkin> implements LivingEntityHologramSkin, PlayerVisible, EquipmentHolder {

	@Getter
	private String name;

	/**
	 * Both packets belong to the current entity and are replaced whenever the type changes.
	 */
	private volatile Object spawnPacket;
	private volatile Object destroyPacket;

	@Getter
	private final Equipment equipment = new Equipment(this);

	@Getter
	private volatile EntityType entityType;
	/**
	 * Read from the entity by setEntityType; they stay 0 until a type has been set.
	 */
	private volatile float width, height;
	@Getter
	private volatile VarSound damageSound, deathSound;

	public LivingEntitySkin(HologramWorld owner, Location location) {
		super(owner, location);
	}

	@Override
	public EntityKind getKind() {
		return EntityKind.LIVING;
	}

	@Override
	public void applySettings(EntitySkin config) {
		// The name must be stored first: setEntityType applies it, and it returns early without
		// doing so when the type is unchanged.
		this.name = config.name;
		this.setEntityType(config.entityType);
	}

	@Override
	public void showTo(Player p) {
		ServerVersion.getNms().sendPacket(p, this.spawnPacket);

		if (ServerVersion.getCurrentHandler().getVersionNumber() >= 15)
			this.sendMetadata(p);

		this.equipment.sendTo(p);
	}

	@Override
	public void hideFrom(Player p) {
		ServerVersion.getNms().sendPacket(p, this.destroyPacket);
	}

	@Override
	public void updateFor(Player p, boolean facingOnly) {
		Object teleportPacket = ServerVersion.getNmsExt().createTeleportPacket(this.nmsEntity);
		ServerVersion.getNms().sendPacket(p, teleportPacket);

		Object rotationPacket = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());
		ServerVersion.getNms().sendPacket(p, rotationPacket);
	}

	@Override
	public void refreshMetadata() {
		this.spawnPacket = ServerVersion.getNmsExt().createSpawnLivingPacket(this.nmsEntity);
	}

	@Override
	public void copyFrom(AbstractHologramSkin<?> _other) {
		super.copyFrom(_other);

		// Only equipment is copied, and only from another living skin.
		if (_other.getKind() != this.getKind())
			return;

		final LivingEntitySkin other = (LivingEntitySkin) _other;

		this.equipment.copyFrom(other.equipment);
	}

	@Override
	public void setEntityType(EntityType type) {
		if (this.entityType == type)
			return;

		// A non-living type is checked before any viewer is hidden.
		Validate.isTrue(LivingEntity.class.isAssignableFrom(type.getEntityClass()), "Class of EntityType must implement LivingEntity");

		// Hiding happens before the rebuild so the old destroy packet, with the old entity id,
		// removes what viewers currently see.
		final List<Player> viewers = this.owner.getViewers();

		viewers.forEach(this::hideFrom);

		try {
			// spawn entity
			this.nmsEntity = ServerVersion.getNms().createNmsEntity(type, this.location.getWorld());
			this.entityType = type;
			this.entityId = this.getBukkitEntity().getEntityId();

			this.destroyPacket = this.createDestroyPacket(this.entityId);

			this.setLocation(this.location, true); // apply location

			{ // find bounding sizes and sounds
				final Entity e = this.getBukkitEntity();
				final Sound damageSound = NMSHelper.get().getEntityDamageSound(e);
				final Sound deathSound = NMSHelper.get().getEntityDeathSound(e);

				this.width = NMSHelper.get().getEntityWidth(e);
				this.height = NMSHelper.get().getEntityHeight(e);

				// A sound stays null when the helper finds none for the entity.
				this.damageSound = damageSound != null
					? VarSound.from(damageSound)
					: null;

				this.deathSound = deathSound != null
					? VarSound.from(deathSound)
					: null;
			}

			// apply data
			if (this.name != null) {
				this.setCustomName(null);
				this.setCustomName(this.name);
			}
			// Runs after the name is set so the new spawn packet carries it.
			this.refreshMetadata();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Viewers are shown the skin again even when building the entity failed.
		viewers.forEach(this::showTo);
	}

	@Override
	public float getWidth() {
		return this.width;
	}

	@Override
	public float getHeight() {
		return this.height;
	}

	@Override
	public Equipment getEquipmentSet() {
		return this.equipment;
	}
}
