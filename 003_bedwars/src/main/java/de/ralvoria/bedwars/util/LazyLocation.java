/*
 * Keeps a location together with its world's name, so the location can be bound again to a loaded
 * world of that name once its own World object is no longer in the server's world list.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class LazyLocation {
	private Location location;
	private String worldName;
	
	public LazyLocation(){
		this(null);
	}
	
	public LazyLocation(@Nullable Location loc) {
		location = loc;
		// worldName stays null when the location has no world.
		worldName = loc == null || loc.getWorld() == null ? null : loc.getWorld().getName();
	}
	
	public boolean isPresent(){
		if(location == null)
			return false;
		
		// Same test as resolveLocation, but it leaves the stored location unchanged.
		if(isLoaded(location.getWorld()) == false) {
			final World world = Bukkit.getWorld(worldName);
			if(world == null)
				return false;
		}
		
		return true;
	}
	
	@Nullable
	public Location resolveLocation(){
		if(location == null)
			return null;
		
		if(isLoaded(location.getWorld()) == false){
			final World world = Bukkit.getWorld(worldName);
			if(world == null)
				return null;
			
			// Rebinds the stored location in place, so getRawLocation returns the updated object
			// too.
			location.setWorld(world);
		}
		
		return location;
	}
	
	@Nullable
	public Location getRawLocation(){
		return location;
	}
	
	public String getWorldName(){
		return worldName;
	}
	
	public void setLocation(@Nullable Location loc) {
		// Null clears the location but keeps the previous world name.
		if(loc == null){
			this.location = null;
			return;
		}
		
		this.location = loc;
		this.worldName = loc.getWorld() == null ? null : loc.getWorld().getName();
	}
	
	public void setWorldName(String str){
		worldName = str;
	}
	
	private static boolean isLoaded(World world) {
		// A non-null World missing from Bukkit.getWorlds counts as not loaded.
		return world != null && Bukkit.getWorlds().contains(world);
	}
}
