/*
 * Shared base for hologram controllers. It holds the HologramHolder the controller is attached to
 * and leaves type, interaction, JSON serialization and property application to subclasses.
 * setHologram must be called before isActive, getHologramEntity or subclasses' applyProperties use
 * the holder.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramController;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import org.bukkit.entity.Player;

public abstract class HologramControllerBase implements HologramController {

	private HologramHolder hologramEntity;

	protected HologramControllerBase() {
	}

	@Override
	public abstract HologramControllerType getType();

	@Override
	public abstract void handleInteract(Player player);

	@Override
	public abstract void serialize(JsonObject obj) throws Exception;

	@Override
	public abstract void deserialize(JsonObject obj) throws Exception;

	@Override
	public abstract void applyProperties();

	public void setHologram(HologramHolder hologramEntity) {
		this.hologramEntity = hologramEntity;
	}

	/**
	 * True only if the holder's current controller is this exact instance; a replaced controller
	 * becomes inactive.
	 */
	@Override
	public boolean isActive() {
		return this.hologramEntity.getControllerImpl() == this;
	}

	public HologramHolder getHologramEntity() {
		return this.hologramEntity;
	}

	@Override
	public HologramEntity getHologram() {
		return this.getHologramEntity();
	}
}
