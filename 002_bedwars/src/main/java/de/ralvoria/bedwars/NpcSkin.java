/*
 * Shows a hologram as a fake player entity, built from a GameProfile and a server-version-specific
 * entity. applyConfig creates the profile and entity, places and names it, and builds the
 * player-info packets. It fetches the configured player's skin unless this is a SelfNpcSkin.
 * showTo sends those packets, the cached skin metadata, equipment and head rotation, holding back
 * the last info packet for a delay. setSkin writes textures into the shared profile and resends
 * metadata to current viewers. setCustomName puts short single-line names into the profile and
 * longer ones into the hologram name.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.skin.NPCHologramSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.VarSound;

import java.lang.reflect.Field;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class NpcSkin extends HologramHandle<NpcData> implements NPCHologramSkin, EquipmentSupplier, SoundProvider {

	private GameProfile profile;
	/**
	 * Holds the player-info packets. showTo sends every element but the last at once and the last
	 * one 25 ticks later.
	 */
	private Object[] packets;
	/**
	 * Stays null until setSkin has built the metadata packet; after that, showTo sends it to each
	 * new viewer.
	 */
	private Object skinPacket;
	private Object destroyPacket;
	/**
	 * Set as soon as setSkin is called, before the profile change runs, so hasSkin already reports
	 * the new state.
	 */
	private String skinTexture;
	private String skinSignature;
	private final EquipmentHandler equipment;

	public NpcSkin(HologramContext ctx, Location loc) {
		super(ctx, loc);

		this.equipment = new EquipmentHandler(this);
	}

	@Override
	public SkinVariant getVariant() {
		return SkinVariant.NPC;
	}

	@Override
	public float getWidth(){
		return 0.6f;
	}

	@Override
	public float getHeight(){
		return 1.8f;
	}

	@Override
	public EntityType getEntityType(){
		return EntityType.PLAYER;
	}

	@Override
	@Nullable
	public VarSound getDamageSound(){
		return SoundEffects.ENTITY_PLAYER_HURT;
	}

	@Override
	@Nullable
	public VarSound getDeathSound(){
		return SoundEffects.ENTITY_PLAYER_DEATH;
	}

	@Override
	public void applyConfig(NpcData data) {
		try{
			// create entity
			this.profile = new GameProfile(UUID.randomUUID(), "");

			// The profile must exist first because the entity is created from it. The entity id,
			// and the destroy packet built from it, can only be taken after the entity exists.
			this.nmsEntity = ServerVersion.getNmsExt().createPlayerEntity(this.profile, this.location.getWorld());
			this.entityId = getEntity().getEntityId();

			this.destroyPacket = createDestroyPacket(this.entityId);

			// spawn
			setLocation(this.location, true);

			// set the name
			setCustomName(data.name);

			// Built after setCustomName, so the info packets come from the profile that already
			// carries the name.
			refreshPackets();

			// fetch the skin of the given player
			if(data.uuid != null && !(this instanceof SelfNpcSkin)){
				// SelfNpcSkin is excluded because it loads each viewer's own skin on show. The
				// callback drops its result if a skin was set while the fetch ran.
				BedwarsGlobals.skinFetcher.fetchSkin(Either.left(data.uuid), (playerData) -> {
					if(!playerData.isPresent() || hasSkin())
						return;

					setSkin(playerData.get().getValue(), playerData.get().getSignature());
				});
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void showTo(Player player) {
		// The final element is left out here and sent later by the delayed task below.
		for(int i = 0; i < this.packets.length - 1; i++)
			ServerVersion.getNms().sendPacket(player, this.packets[i]);

		if(this.skinPacket != null)
			ServerVersion.getNms().sendPacket(player, this.skinPacket);

		// Bukkit delays are in server ticks, so the last info packet goes out 25 ticks after the
		// rest, on an async task.
		Bukkit.getScheduler().runTaskLaterAsynchronously(MBedwars.instance, () -> ServerVersion.getNms().sendPacket(player, this.packets[this.packets.length - 1]), 25);

		// send equipment
		this.equipment.sendEquipmentTo(player);

		try{
			Object rotatePacket = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());
			ServerVersion.getNms().sendPacket(player, rotatePacket);

		}catch(Exception e){
			e.printStackTrace();
		}

		Object rotatePacket = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());
		ServerVersion.getNms().sendPacket(player, rotatePacket);
	}

	@Override
	protected void hideFrom(Player p) {
		// Nothing is sent while the second info packet is null.
		if(this.packets[1] == null)
			return;

		ServerVersion.getNms().sendPacket(p, this.destroyPacket);
	}

	@Override
	public void refreshFor(Player player, boolean keepEntity) {
		// keepEntity is not consulted here: the teleport and head-rotation packets are always
		// sent.
		Object teleportPacket = ServerVersion.getNmsExt().createTeleportPacket(this.nmsEntity);
		ServerVersion.getNms().sendPacket(player, teleportPacket);

		Object rotatePacket = ServerVersion.getNmsExt().createHeadRotationPacket(this.nmsEntity, this.location.getYaw());
		ServerVersion.getNms().sendPacket(player, rotatePacket);
	}

	@Override
	protected void refreshPackets(){
		try{
			this.packets = ServerVersion.getNmsExt().createPlayerInfoPackets(this.nmsEntity, this.profile);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void setCustomName(@Nullable String name) {
		String profileName = "";
		String hologramName = null;

		if(name != null) {
			// The pattern splits on a literal backslash followed by n. "Shop" (one part, 4 bytes)
			// becomes the profile name with no hologram name; "Item\nShop" (two parts) goes to the
			// hologram name and leaves the profile name empty.
			String[] parts = name.split("\\\\n");

			if(parts.length == 1 && parts[0].getBytes().length < 16)
				profileName = name;
			else
				hologramName = name;
		}

		try {
			// The hologram name is always set, and is null for short names, so an older multi-line
			// name is cleared when a short one replaces it.
			super.setCustomName(hologramName);

			// The profile name is written by reflection, straight into the profile object's name
			// field.
			Field nameField = ReflectionUtil.findField(this.profile.getClass(), "name");
			nameField.set(this.profile, profileName);

		} catch(IllegalArgumentException | IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSkin(String texture, String signature) {
		// Texture and signature must both be null (reset) or both be non-null.
		Validate.isTrue((texture == null && signature == null) || (texture != null && signature != null),
			"Both parameters (texture & signature) must both be either non-null or null");

		// Returns without work when resetting an NPC that has no skin, or when the same texture
		// and signature are already set.
		if(texture == null) {
			if(this.skinTexture == null && this.skinSignature == null)
				return;
		}else if(this.skinTexture != null && this.skinTexture.equals(texture) && this.skinSignature.equals(signature))
			return;

		this.skinTexture = texture;
		this.skinSignature = signature;

		// Replaces the "textures" property, or only removes it on reset, enables skin layers, and
		// rebuilds skinPacket. The new packet is then sent to everyone currently viewing. runSync
		// runs the whole step.
		Runnable r = () -> {
			PropertyMap propertyMap = this.profile.getProperties();

			propertyMap.removeAll("textures");

			if(texture != null)
				propertyMap.put("textures", new Property("textures", texture, signature));

			try {
				ServerVersion.getNms().enableSkinLayers(this.nmsEntity);
				this.skinPacket = getMetadataPacket();

				for(Player viewer:getViewers())
					ServerVersion.getNms().sendPacket(viewer, this.skinPacket);

			} catch(Exception e) {
				e.printStackTrace();
			}
		};

		runSync(r);
	}

	@Override
	public void resetSkin() {
		this.setSkin(null, null);
	}

	@Override
	public boolean hasSkin() {
		return this.skinTexture != null;
	}

	@Override
	@Nullable
	public String getSkinTexture() {
		return this.skinTexture;
	}

	@Override
	@Nullable
	public String getSkinSignature() {
		return this.skinSignature;
	}

	@Override
	public boolean isSneaking() {
		// The entity is treated as a Bukkit Player, as it was created as a player entity.
		return ((Player) getEntity()).isSneaking();
	}

	/**
	 * Newer clients show crouching through the entity pose, older ones through the sneaking flag;
	 * both go out with the metadata.
	 */
	@Override
	public void setSneaking(boolean sneaking) {
		((Player) getEntity()).setSneaking(sneaking);
		// Both the flag and the pose are set before the single metadata broadcast, so viewers get
		// both changes in one update.
		ServerVersion.getNmsExt().setEntityPose(this.nmsEntity, sneaking ? "CROUCHING" : "STANDING");

		broadcastMetadata();
	}

	@Override
	public void copyFrom(HologramHandle<?> other) {
		super.copyFrom(other);

		// Copying goes further only for the same variant. A SelfNpcSkin reports NPC_SELF, so
		// between it and a plain NPC only the base state is copied.
		if(other.getVariant() != getVariant())
			return;

		NpcSkin skin = (NpcSkin) other;

		this.equipment.copyFrom(skin.equipment);
		// Goes through setSkin, so the copied texture is also pushed to this NPC's current
		// viewers.
		setSkin(skin.skinTexture, skin.skinSignature);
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
