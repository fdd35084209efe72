/*
 * Region selection whose corners live in the player's WorldEdit session rather than in local
 * fields: positions are written there and the minimum and maximum corners are read back from it.
 */
package de.ralvoria.bedwars;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class WorldEditRegionSelection extends RegionSelection {
	
	private final WorldEditSession locationStore;
	
	public WorldEditRegionSelection(Player player, WorldEditSession locationStore){
		super(player);
		
		this.locationStore = locationStore;
	}
	
	@Override
	public void setPos1(Location loc){
		locationStore.setPrimarySelection(player, loc);
	}
	
	@Override
	public void setPos2(Location loc){
		locationStore.setSecondarySelection(player, loc);
	}
	
	@Override
	public Location getMinCorner(){
		return locationStore.getMinimumSelection(player);
	}
	
	@Override
	public Location getMaxCorner(){
		return locationStore.getMaximumSelection(player);
	}
}
