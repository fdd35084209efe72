/*
 * Shows a hologram as a villager entity with equipment. applyConfig reads the name and variant
 * from VillagerData, creates and places the version-specific entity, applies name and age, then
 * builds the spawn and destroy packets. showTo sends the spawn packet, metadata on minor version
 * 15 or newer, and equipment. refreshFor sends a teleport packet only when keepEntity is false,
 * and a head rotation each time.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;

import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class VillagerSkin extends HologramHandle<VillagerData> implements EquipmentSupplier, SoundProvider {

	private String name;
	/**
	 * Holds data.variant as given; getId returns it.
	 */
	private int villagerId;
	private Object spawnPacket;
	private Object despawnPacket;
	private final EquipmentHandler equipment;

	public VillagerSkin(HologramContext ctx, Location loc){
		super(ctx, loc);

		this.equipment = new EquipmentHandler(this);
	}

	@Override
	public SkinVariant getVariant(){
		return SkinVariant.VILLAGER;
	}

	@Override
	public EntityType getEntityType(){
		return EntityType.VILLAGER;
	}

	@Override
	public float getWidth(){
		return 0.6f;
	}

	@Override
	public float getHeight(){
		return 1.95f;
	}

	@Override
	@Nullable
	public VarSound getDamageSound(){
		return SoundEffects.ENTITY_VILLAGER_HURT;
	}

	@Override
	@Nullable
	public VarSound getDeathSound(){
		return SoundEffects.ENTITY_VILLAGER_DEATH;
	}

	@Override
	public void applyConfig(VillagerData data){
		this.name = data.name;
		this.villagerId = data.variant;

		try{
			// The entity must exist before the entity id, name or age can be set, and before any
			// packet is built from it.
			this.nmsEntity = ServerVersion.getNms().createNmsEntity(EntityType.VILLAGER, this.location.getWorld());
			this.entityId = getEntity().getEntityId();

			setLocation(this.location, true);

			if(this.name != null)
				setCustomName(this.name);

			// Age is changed only when glowing is set.
			if(data.glowing)
				((Ageable) getEntity()).setAge(41536);

			// build the metadata packet
			refreshPackets();

			// load despawn
			this.despawnPacket = createDestroyPacket(this.entityId);

		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void showTo(Player p){
		// send
		ServerVersion.getNms().sendPacket(p, this.spawnPacket);

		// For minor version 15 and newer, metadata is sent as its own packet right after the spawn
		// packet.
		if(ServerVersion.getCurrentHandler().getMinorVersion() >= 15)
			sendMetadata(p);

		this.equipment.sendEquipmentTo(p);
	}

	@Override
	protected void hideFrom(Player p){
		ServerVersion.getNms().sendPacket(p, this.despawnPacket);
	}

	@Override
	public void refreshFor(Player player, boolean keepEntity){
		// With keepEntity true, only the head rotation is resent, not the position.
		if(!keepEntity) {
			final Object teleportPacket = ServerVersion.getNmsExt().createTeleportPacket(this.nmsEntity);
			ServerVersion.getNms().sendPacket(player, teleportPacket);
		}

		final Object rotatePacket = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());
		ServerVersion.getNms().sendPacket(player, rotatePacket);
	}

	@Override
	protected void refreshPackets() throws Exception {
		// load metadata
		this.spawnPacket = ServerVersion.getNmsExt().createSpawnLivingPacket(this.nmsEntity);
	}

	@Override
	public void copyFrom(HologramHandle<?> r){
		super.copyFrom(r);

		// Equipment is copied only from another villager skin. For other variants only the base
		// state from super.copyFrom applies.
		if(r.getVariant() != getVariant())
			return;

		// copy data
		VillagerSkin skin = (VillagerSkin) r;

		this.equipment.copyFrom(skin.equipment);
	}

	public String getName(){
		return this.name;
	}

	public int getId(){
		return this.villagerId;
	}

	@Override
	public EquipmentHandler getEquipmentImpl(){
		return this.equipment;
	}

	@Override
	public HologramEquipment getEquipment(){
		return getEquipmentImpl();
	}
}
