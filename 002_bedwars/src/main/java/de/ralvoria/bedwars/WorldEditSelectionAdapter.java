/*
 * Selection adapter backed by the WorldEdit plugin, which is looked up by name when the adapter is
 * built. Points are set through the player's session region selector for the location's world and
 * read back from the player's current selection.
 */
package de.ralvoria.bedwars;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitUtil;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.Selection;
import com.sk89q.worldedit.regions.RegionSelector;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class WorldEditSelectionAdapter implements SelectionAdapter {

	protected final WorldEditPlugin worldEdit;

	public WorldEditSelectionAdapter(){
		this.worldEdit = (WorldEditPlugin) Bukkit.getServer().getPluginManager().getPlugin("WorldEdit");
	}

	@Override
	public int getAPIVersion(){
		// Fixed version number reported by this implementation.
		return 1;
	}

	@Override
	public void setFirstPoint(final Player p, final Location loc){
		final LocalSession session = this.worldEdit.getSession(p);
		
		// Without a WorldEdit session for the player nothing is changed.
		if(session == null)
			return;
		
		final RegionSelector selector = session.getRegionSelector(BukkitUtil.getLocalWorld(loc.getWorld()));
		
		selector.selectPrimary(BukkitUtil.toVector(loc), null);
	}
	
	@Override
	public void setSecondPoint(final Player p, final Location loc){
		final LocalSession session = this.worldEdit.getSession(p);
		
		if(session == null)
			return;
		
		final RegionSelector selector = session.getRegionSelector(BukkitUtil.getLocalWorld(loc.getWorld()));
		
		selector.selectSecondary(BukkitUtil.toVector(loc), null);
	}
	
	@Override
	public Location getFirstPoint(final Player p){
		final Selection selection = this.worldEdit.getSelection(p);
		
		// Returns the selection's minimum corner, so the two getters give the lowest and highest
		// corners, not the order in which points were set.
		if(selection != null)
			return selection.getMinimumPoint();
		
		// Null when the player has no selection.
		return null;
	}

	@Override
	public Location getSecondPoint(final Player p){
		final Selection selection = this.worldEdit.getSelection(p);
		
		if(selection != null)
			return selection.getMaximumPoint();
			
		return null;
	}
}
