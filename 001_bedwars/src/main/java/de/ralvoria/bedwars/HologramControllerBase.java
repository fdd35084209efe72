package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramController;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import lombok.Generated;
import lombok.Getter;

import org.bukkit.entity.Player;

public abstract class HologramControllerBase implements HologramController {
	
	@Getter
	private HologramEntity hologramEntity;
	
	protected HologramControllerBase() {}
	
	@Override @Generated
	public HologramEntity getHologram() {
		return getHologramEntity();
	}
	
	public abstract HologramControllerType getType();
	
	// when player interacts with the hologram, for example when right-clicking on it
	public abstract void handleInteract(Player player);
	
	// update properties, for example: helmet from skull, lines from title and stats
	public abstract void applyProperties();
	
	// called when hologram removed
	public void despawn() {}
	
	// write data
	public abstract void serialize(JsonObject object);
	
	// read and assign data
	public abstract void deserialize(JsonObject object);
	
	public void setHologram(HologramEntity hologram) {
		this.hologramEntity = hologram;
	}
	
	@Override
	public boolean isActive() {
		return hologramEntity.getController() == this;
	}
}
