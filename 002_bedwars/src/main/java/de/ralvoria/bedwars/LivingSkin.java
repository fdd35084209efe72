/*
 * Shows any LivingEntity type as a skin sent by packets. setEntityType rebuilds everything when
 * the type changes. It hides the skin from the owner's viewers and creates a new entity of that
 * type. It caches the entity's size and sounds, reapplies the name and rebuilds the spawn packet
 * before showing the skin again. applyConfig stores the name and then either just renames the skin
 * or goes through setEntityType. On show, the spawn packet is followed by metadata (handler
 * version 15 or above) and then the equipment.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.skin.LivingEntityHologramSkin;
import de.ralvoria.bedwars.tools.NMSHelper;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.VarSound;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class LivingSkin extends HologramHandle<LivingData> implements LivingEntityHologramSkin, EquipmentSupplier, SoundProvider {

	private String name;
	private Object spawnPacket, hidePacket;
	private final EquipmentHandler equipment = new EquipmentHandler(this);

	// set by setEntityType()
	private EntityType entityType;
	private float width, height;
	/**
	 * Read from the current entity type and replaced whenever the type changes.
	 */
	private Sound damageSound, deathSound;

	public LivingSkin(HologramContext owner, Location location){
		super(owner, location);
	}

	@Override
	public SkinVariant getVariant(){
		return SkinVariant.LIVING;
	}

	@Override
	public void applyConfig(LivingData data){
		this.name = data.name;

		// entityType starts as null, so the first applyConfig with a non-null type goes through
		// setEntityType, which creates the entity.
		if(this.entityType == data.entityType)
			setCustomName(this.name);
		else
			setEntityType(data.entityType);
	}

	@Override
	protected void showTo(Player player){
		ServerVersion.getNms().sendPacket(player, this.spawnPacket);

		// send meta data
		if(ServerVersion.getCurrentHandler().getVersion() >= 15)
			sendMetadata(player);

		// equipment
		this.equipment.sendEquipmentTo(player);
	}

	@Override
	protected void hideFrom(Player player){
		ServerVersion.getNms().sendPacket(player, this.hidePacket);
	}

	@Override
	public void refreshFor(Player player, boolean fastTeleport){
		Object packet;

		// update info
		packet = ServerVersion.getNmsExt().createTeleportPacket(this.nmsEntity);
		ServerVersion.getNms().sendPacket(player, packet);

		// update location
		packet = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());
		ServerVersion.getNms().sendPacket(player, packet);
	}

	@Override
	protected void refreshPackets() throws Exception {
		// entity data
		this.spawnPacket = ServerVersion.getNmsExt().createSpawnLivingPacket(this.nmsEntity);
	}

	@Override
	public void copyFrom(HologramHandle<?> skin){
		super.copyFrom(skin);

		// Only equipment is copied from another living skin; the name comes from the base
		// copyFrom.
		if(skin.getVariant() != getVariant())
			return;

		final LivingSkin specific = (LivingSkin) skin;

		this.equipment.copyFrom(specific.equipment);
	}

	// =========================
	//
	// Getter and Setter
	//
	// =========================

	public String getName(){
		return this.name;
	}

	@Override
	public EquipmentHandler getEquipmentImpl(){
		return this.equipment;
	}

	@Override
	public EntityType getEntityType(){
		return this.entityType;
	}

	@Override
	public void setEntityType(EntityType type){
		if(this.entityType == type)
			return;

		// Types whose entity class is not a LivingEntity are rejected before any viewer is
		// touched.
		Validate.isTrue(LivingEntity.class.isAssignableFrom(type.getEntityClass()), "Class of EntityType must implement LivingEntity");

		final List<Player> viewers = this.owner.getViewers();
		// Viewers get the current destroy packet before the entity is replaced.
		viewers.forEach(this::hideFrom);

		try{
			this.nmsEntity = ServerVersion.getNms().createNmsEntity(type, this.location.getWorld());
			this.entityType = type;
			this.entityId = getEntity().getEntityId();

			// The destroy packet is rebuilt for the new entity id.
			this.hidePacket = createDestroyPacket(this.entityId);

			// set location
			setLocation(this.location, true);

			// set data
			final org.bukkit.entity.Entity entity = ServerVersion.getNmsExt().toBukkitEntity(this.nmsEntity);

			this.width = NMSHelper.get().getEntityWidth(entity);
			this.height = NMSHelper.get().getEntityHeight(entity);
			this.damageSound = NMSHelper.get().getEntityDamageSound(entity);
			this.deathSound = NMSHelper.get().getEntityDeathSound(entity);

			// set name
			if(this.name != null){
				// Setting null first gets past the base equal-name check. The name lines are then
				// rebuilt at 0.18 below the new entity's height.
				setCustomName(null);
				setCustomName(this.name);
			}

			// generate packets
			refreshPackets();
		}catch(Exception e){
			e.printStackTrace();
		}

		// The viewers captured before the change are sent the new spawn packet.
		viewers.forEach(this::showTo);
	}

	@Override
	public float getWidth(){
		return this.width;
	}

	@Override
	public float getHeight(){
		return this.height;
	}

	@Override
	public VarSound getDamageSound(){
		// Returns null when the type has no damage sound.
		return this.damageSound != null ? VarSound.from(this.damageSound) : null;
	}

	@Override
	public VarSound getDeathSound(){
		return this.deathSound != null ? VarSound.from(this.deathSound) : null;
	}

	@Override
	public HologramEquipment getEquipment(){
		return getEquipmentImpl();
	}
}
