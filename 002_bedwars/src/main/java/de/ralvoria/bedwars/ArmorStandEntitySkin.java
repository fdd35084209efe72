/*
 * Shows one armor stand to individual players by sending packets to them. applyConfig must run
 * first. It creates the entity, sets its position and name, and applies the ArmorStandData. It
 * then builds the spawn and destroy packets, which showTo and hideFrom later send to each player.
 * Equipment lives in an EquipmentHandler and is sent to a player right after the spawn packet. The
 * small flag only changes the width and height this skin reports.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.skin.ArmorStandHologramSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class ArmorStandEntitySkin extends HologramHandle<ArmorStandData> implements ArmorStandHologramSkin, EquipmentSupplier, SoundProvider {

	private Object spawnPacket, hidePacket;
	private final EquipmentHandler equipment = new EquipmentHandler(this);

	// saved data
	private boolean small;

	public ArmorStandEntitySkin(HologramContext owner, Location location){
		super(owner, location);
	}

	@Override
	public SkinVariant getVariant(){
		return SkinVariant.ARMOR_STAND;
	}

	@Override
	public EntityType getEntityType(){
		return EntityType.ARMOR_STAND;
	}

	@Override
	public float getWidth(){
		// A small stand reports half the width: 0.25 instead of 0.5.
		return this.small ? .25f : .5f;
	}

	@Override
	public float getHeight(){
		// A small stand reports half the height: 0.9875 instead of 1.975. LinesHologramSkin uses
		// the same figures when it offsets its lines.
		return this.small ? .9875f : 1.975f;
	}

	@Nullable
	@Override
	public VarSound getDamageSound(){
		return SoundEffects.ENTITY_ARMOR_STAND_HIT;
	}

	@Nullable
	@Override
	public VarSound getDeathSound(){
		// The death sound is the same hit sound as the damage sound.
		return SoundEffects.ENTITY_ARMOR_STAND_HIT;
	}

	@Override
	public void applyConfig(ArmorStandData data){
		try{
			this.nmsEntity = ServerVersion.getNms().createNmsEntity(EntityType.ARMOR_STAND, this.location.getWorld());
			// The id is read from the Bukkit view of the new entity. The destroy packet and the
			// relative move packets address the entity by this id.
			this.entityId = getEntity().getEntityId();

			// set name and location
			setLocation(this.location, true);
			setCustomName(data.name);

			// applyTo changes the Bukkit ArmorStand wrapper of the same entity, so its changes are
			// in place before the spawn packet is built below.
			data.applyTo((org.bukkit.entity.ArmorStand) ServerVersion.getNmsExt().toBukkitEntity(this.nmsEntity), this);

			// generate packets
			refreshPackets();

			this.hidePacket = createDestroyPacket(this.entityId);

			// data
			if(data.small != null)
				this.small = data.small;
		}catch(Exception e){
			e.printStackTrace();
		}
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

	/**
	 * Sends an absolute teleport packet built from the entity, then a relative move-look packet
	 * from the stored location. fastTeleport is not used here.
	 */
	@Override
	public void refreshFor(Player player, boolean fastTeleport){
		// update info
		final Object teleportPacket = ServerVersion.getNmsExt().createTeleportPacket(this.nmsEntity);
		ServerVersion.getNms().sendPacket(player, teleportPacket);

		// update location
		Object moveLookPacket = ServerVersion.getNmsExt().createRelMoveLookPacket(this.entityId, this.location);
		ServerVersion.getNms().sendPacket(player, moveLookPacket);
	}

	@Override
	protected void refreshPackets() throws Exception {
		this.spawnPacket = ServerVersion.getNmsExt().createSpawnLivingPacket(this.nmsEntity);
	}

	/**
	 * Overrides the base version: the name is written straight onto the entity and no line
	 * hologram is made. Viewers only see the change after metadata is sent, as
	 * LinesHologramSkin.setLines does.
	 */
	@Override
	public void setCustomName(@Nullable String customName){
		updateCustomName(customName);
	}

	@Override
	public void copyFrom(HologramHandle<?> skin){
		super.copyFrom(skin);

		// Equipment and size are copied only from another armor stand skin. The name has already
		// been copied by the base class, whatever the variant.
		if(skin.getVariant() != getVariant())
			return;

		final ArmorStandEntitySkin specific = (ArmorStandEntitySkin) skin;

		this.equipment.copyFrom(specific.equipment);
		this.small = specific.small;
	}

	// =========================
	//
	// Getter and Setter
	//
	// =========================

	@Override
	public EquipmentHandler getEquipmentImpl(){
		return this.equipment;
	}

	@Override
	public HologramEquipment getEquipment(){
		return getEquipmentImpl();
	}
}
