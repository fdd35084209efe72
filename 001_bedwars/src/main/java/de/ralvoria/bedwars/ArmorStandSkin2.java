/*
 * Represents one armor stand that viewers see through packets. applySettings creates the
 * underlying NMS entity, positions and names it, then caches a spawn packet and a destroy packet
 * that showTo and hideFrom send to each player. When it is built with a parent holographic skin,
 * the viewer list comes from that parent. This is how each line of a multi-line hologram follows
 * its parent's audience and its per-player scope.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.skin.ArmorStandHologramSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;

import java.util.List;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class ArmorStandSkin2 extends AbstractHologramSkin<ArmorStandSkin> implements ArmorStandHologramSkin, PlayerVisible, EquipmentHolder {

	/**
	 * Spawn packet built by refreshMetadata; showTo sends it first to every new viewer.
	 */
	private volatile Object metadataPacket;
	private Object destroyPacket;

	@Getter
	private final Equipment equipment = new Equipment(this);
	/**
	 * Null for a standalone stand; when set, getViewers delegates to it.
	 */
	private final HolographicSkin parent;
	private volatile boolean small;

	public ArmorStandSkin2(HologramWorld owner, Location location) {
		this(owner, location, null);
	}

	public ArmorStandSkin2(HologramWorld owner, Location location, @Nullable HolographicSkin parent) {
		super(owner, location);
		this.parent = parent;
	}

	@Override
	public EntityKind getKind() {
		return EntityKind.ARMOR_STAND;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.ARMOR_STAND;
	}

	@Override
	public float getWidth() {
		// The small flag halves both dimensions: 0.25 by 0.9875 instead of 0.5 by 1.975.
		return this.small
			? 0.25f
			: 0.5f;
	}

	@Override
	public float getHeight() {
		return this.small
			? 0.9875f
			: 1.975f;
	}

	@Override
	@Nullable
	public VarSound getDamageSound() {
		return SoundEffects.ENTITY_ARMOR_STAND_HIT;
	}

	@Override
	@Nullable
	public VarSound getDeathSound() {
		return SoundEffects.ENTITY_ARMOR_STAND_BREAK;
	}

	@Override
	public void applySettings(ArmorStandSkin settings) {
		try {
			// The entity must exist first because the id, the location and both cached packets are
			// derived from it.
			this.nmsEntity = ServerVersion.getNms().createNmsEntity(EntityType.ARMOR_STAND, location.getWorld());
			this.entityId = this.getBukkitEntity().getEntityId();

			this.setLocation(this.location, true);

			// apply data
			this.setCustomName(settings.name);
			settings.applyTo((ArmorStand) this.getBukkitEntity(), this);

			// Runs after the name and settings are applied so the cached spawn packet carries
			// them.
			this.refreshMetadata();
			this.destroyPacket = this.createDestroyPacket(this.entityId);

			// A null setting keeps the previous value; this field only drives getWidth and
			// getHeight.
			if (settings.small != null)
				this.small = settings.small;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<Player> getViewers() {
		if (this.parent != null)
			return this.parent.getViewers();
		else
			return super.getViewers();
	}

	@Override
	public void showTo(Player p) {
		ServerVersion.getNms().sendPacket(p, this.metadataPacket);

		// On server versions numbered 15 or higher, the metadata follows the spawn packet as a
		// separate packet.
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
		ServerVersion.getNms().sendPacket(p, ServerVersion.getNmsExt().createTeleportPacket(this.nmsEntity));
		ServerVersion.getNms().sendPacket(p, ServerVersion.getNmsExt().createRelMoveLookPacket(this.entityId, this.location));
	}

	@Override
	public void refreshMetadata() {
		this.metadataPacket = ServerVersion.getNmsExt().createSpawnLivingPacket(this.nmsEntity);
	}

	@Override
	public void setCustomName(@Nullable String text) {
		this.applyCustomName(text);
	}

	@Override
	public void copyFrom(AbstractHologramSkin<?> _other) {
		super.copyFrom(_other);

		if (_other.getKind() != this.getKind())
			return;

		// The cast relies on a matching kind meaning the other skin is also an ArmorStandSkin2.
		final ArmorStandSkin2 other = (ArmorStandSkin2) _other;

		this.equipment.copyFrom(other.equipment);
		this.small = other.small;
	}

	@Override
	public Equipment getEquipmentSet() {
		return this.equipment;
	}
}
