/*
 * Base of the hologram skins. It holds the location, the entity handle and its id, the owner
 * context that supplies viewers and scheduling, and an optional holder with per-player visibility.
 * The public show, hide and teleport wrap the subclass hooks showTo, hideFrom, refreshFor and
 * refreshPackets. They add bookkeeping for withheld players and move an attached line hologram
 * along with the skin. A name given to the base setCustomName is shown as a LinesHologramSkin
 * placed 0.18 below the top of the skin. Subclasses must set nmsEntity and entityId in applyConfig
 * before any of this runs.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramSkin;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public abstract class HologramHandle<T extends SkinData> implements HologramSkin {

	private HologramHolder hologram;
	protected HologramContext owner;
	/**
	 * location is the current position and originalLocation is fixed at construction.
	 * savingLocation follows location only when a move asks to be saved.
	 */
	protected org.bukkit.Location location, originalLocation, savingLocation;
	protected int entityId;
	protected Object nmsEntity;

	private String customName = null;
	private LinesHologramSkin lineHologram = null; // only for custom names with \n

	public HologramHandle(HologramContext owner, Location location){
		this.owner = owner;
		this.location = location.clone();

		this.originalLocation = location.clone();
		this.savingLocation = location.clone();
	}

	public abstract SkinVariant getVariant();

	public abstract float getWidth();

	public abstract float getHeight();

	public abstract void applyConfig(T data);

	protected abstract void showTo(Player player);

	protected abstract void hideFrom(Player player);

	public abstract void refreshFor(Player player, boolean fastTeleport);

	protected abstract void refreshPackets() throws Exception;

	public World getWorld(){
		return this.location.getWorld();
	}

	@Override
	public HologramSkinType getType(){
		return getHologramEntity().getSkinType();
	}

	@Override
	public Object getNMSEntity(){
		return this.nmsEntity;
	}

	/**
	 * Converts the handle to a Bukkit entity on every call. If the conversion throws, it prints
	 * the trace and returns null.
	 */
	public Entity getEntity(){
		try{
			return ServerVersion.getNmsExt().toBukkitEntity(nmsEntity);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public void show(Player player){
		// A viewer kept out by the holder's per-player visibility is only remembered.
		if(this.hologram != null && !this.hologram.isVisibleFor(player)){
			this.hologram.getWithheldPlayers().add(player);
			return;
		}

		showTo(player);

		if(this.lineHologram != null)
			this.lineHologram.show(player);
	}

	/**
	 * A withheld player was never sent packets, so taking them out of the set is all a hide needs.
	 */
	public void hide(Player player){
		if(this.hologram != null && this.hologram.getWithheldPlayers().remove(player))
			return;

		hideFrom(player);

		if(this.lineHologram != null)
			this.lineHologram.hide(player);
	}

	protected List<Player> getViewers(){
		return this.owner.getViewers();
	}

	/**
	 * Hiding and then showing each viewer makes them receive fresh spawn packets.
	 */
	protected void respawnAll(){
		for(Player player: getViewers()){
			hide(player);
			show(player);
		}
	}

	public void teleport(Location destination){
		teleport(destination, true);
	}

	public void teleport(Location destination, boolean saveLocation){
		// Only x, y and z count as a position change. fastTeleport means position and pitch are
		// unchanged. If yaw is also unchanged, nothing is sent. Example: a turn of yaw from 0 to
		// 90 goes on with fastTeleport true, and the line hologram stays where it is.
		boolean posChanged = destination.getX() != this.location.getX() ||
				destination.getY() != this.location.getY() ||
				destination.getZ() != this.location.getZ();
		boolean fastTeleport = !posChanged && destination.getPitch() == this.location.getPitch();

		if(fastTeleport && destination.getYaw() == this.location.getYaw())
			return; // nothing changed

		try{
			// The location is stored and the packets rebuilt first, so refreshFor sends the new
			// position.
			setLocation(destination, saveLocation);
			refreshPackets();

			// send updated packet
			for(Player player : getViewers())
				refreshFor(player, fastTeleport);

			// The name lines follow only position changes, at height minus 0.18. For a full-size
			// armor stand that is 1.975 − 0.18 = 1.795 above the feet.
			if(this.lineHologram != null && posChanged)
				this.lineHologram.teleport(destination.clone().add(0, getHeight() - 0.18f, 0));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected void setLocation(Location destination, boolean saveLocation) throws Exception {
		this.location = destination.clone();

		if(saveLocation)
			this.savingLocation = destination.clone();

		ServerVersion.getNmsExt().moveEntity(this.nmsEntity, destination);
	}

	@Nullable
	public String getCustomName(){
		return this.customName;
	}

	public void setCustomName(@Nullable String customName){
		// Setting null over null, or a string equal to the current one, is a no-op, so the line
		// hologram is not rebuilt.
		if((this.customName == null && customName == null) || (this.customName != null && this.customName.equals(customName)))
			return;

		this.customName = customName;

		// null
		if(customName == null){
			getViewers().forEach(this.lineHologram::hide);
			this.lineHologram = null;
		}else{
			// The pattern matches a backslash followed by n, the two typed characters, not a
			// newline character. Example: typing "Top\nBottom" gives two lines.
			String[] lines = customName.split("\\\\n");

			if(this.lineHologram == null){
				LinesData data = new LinesData();
				data.setLines(lines);
				data.setCentered(true);

				// The line hologram is created 0.18 below the top of the skin. It is shown only to
				// viewers the holder allows, in the same way show() decides.
				this.lineHologram = new LinesHologramSkin(this.owner, this.location.clone().add(0, getHeight() - 0.18f, 0));
				this.lineHologram.applyConfig(data);

				for(Player player : getViewers()){
					if(this.hologram == null || this.hologram.isVisibleFor(player))
						this.lineHologram.show(player);
				}
			}else
				this.lineHologram.setLines(lines);
		}
	}

	/**
	 * Applies the name directly to the entity and sends no packets itself. Null only hides the
	 * name tag and leaves the old text. An empty name becomes one space so the tag still shows.
	 */
	protected void updateCustomName(@Nullable String customName){
		final Entity entity = getEntity();

		if(customName == null){
			entity.setCustomNameVisible(false);
			return;
		}

		if(customName.isEmpty())
			customName = " ";

		entity.setCustomName(customName);
		entity.setCustomNameVisible(true);
	}

	public void sendMetadata(Player player){
		ServerVersion.getNms().sendPacket(player, getMetadataPacket());
	}

	public Object getMetadataPacket(){
		return ServerVersion.getNmsExt().createMetadataPacket(this.nmsEntity, this.entityId);
	}

	public void broadcastMetadata(){
		for(Player player: getViewers())
			sendMetadata(player);
	}

	public void synchronize(Runnable run){
		this.owner.synchronize(run);
	}

	public void runSync(Runnable run){
		this.owner.runSync(run);
	}

	/**
	 * Visibility is decided by the NMS layer from the world, the entity type and the current
	 * coordinates.
	 */
	public boolean isVisibleTo(Player player){
		final Location loc = getLocation();
		return ServerVersion.getNms().isVisible(player, loc.getWorld(), getEntityType(), loc.getX(), loc.getY(), loc.getZ());
	}

	protected static Object createDestroyPacket(int entityId){
		return ServerVersion.getNmsExt().createDestroyPacket(entityId);
	}

	public void copyFrom(HologramHandle<?> skin){
		// Only a non-null name is copied; a null name on the source leaves this skin's name as it
		// is.
		if(skin.customName != null)
			setCustomName(skin.customName);
	}

	// =========================
	//
	// Getter and Setter
	//
	// =========================

	public HologramHolder getHologramEntity(){
		return this.hologram;
	}

	public void setHologramEntity(HologramHolder hologram){
		this.hologram = hologram;
	}

	public HologramContext getOwner(){
		return this.owner;
	}

	public void setOwner(HologramContext owner){
		this.owner = owner;
	}

	public Location getLocation(){
		return this.location;
	}

	public Location getOriginalLocation(){
		return this.originalLocation;
	}

	public Location getSavingLocation(){
		return this.savingLocation;
	}

	@Override
	public int getEntityId(){
		return this.entityId;
	}

	@Override
	public HologramEntity getHologram(){
		return getHologramEntity();
	}
}
