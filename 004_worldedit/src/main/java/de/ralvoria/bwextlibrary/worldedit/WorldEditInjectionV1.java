/*
 * Reads and replaces a player's cuboid selection through the WorldEdit plugin, implementing
 * version 1 of WorldEditInjection. Each setter rebuilds the whole selection, taking the opposite
 * corner from the player's current selection, so corner one is paired with the old maximum and
 * corner two with the old minimum.
 */
package de.ralvoria.bwextlibrary.worldedit;

import com.sk89q.worldedit.bukkit.BukkitUtil;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.RegionSelection;
import com.sk89q.worldedit.bukkit.selections.Selection;
import com.sk89q.worldedit.regions.CuboidRegion;

import de.ralvoria.bedwars.library.worldedit.WorldEditInjection;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

@SuppressWarnings("all")
public class WorldEditInjectionV1 implements WorldEditInjection {

    /**
     * Looked up once at construction, so WorldEdit must already be loaded when this class is
     * instantiated.
     */
    protected final WorldEditPlugin plugin;
    
    public WorldEditInjectionV1(){
        this.plugin = (WorldEditPlugin) Bukkit.getServer().getPluginManager().getPlugin("WorldEdit");
    }

    @Override
    public int getAPIVersion(){
        return 1;
    }
    
    @Override
    public void setPlayerSelection1(Player player, Location loc){
        // With no existing selection, both corners are loc, giving a one-block region.
        final Location max = this.getPlayerSelectionMax(player);
        this.setSelection(player, loc, max != null ? max : loc);
    }
    
    @Override
    public void setPlayerSelection2(Player player, Location loc){
        final Location min = this.getPlayerSelectionMin(player);
        this.setSelection(player, min != null ? min : loc, loc);
    }
    
    /**
     * Overwrites any previous selection in the player's world with a new cuboid spanned by the two
     * points.
     */
    private void setSelection(Player player, Location sel1, Location sel2){
        // RegionSelection is abstract, hence the empty anonymous subclass
        this.plugin.setSelection(player, new RegionSelection(player.getWorld(), null, new CuboidRegion(BukkitUtil.toVector(sel1), BukkitUtil.toVector(sel2))){});
    }
    
    @Override
    public Location getPlayerSelectionMin(Player player){
        // Null here means no selection, which the setters treat as a fallback to the given
        // location.
        final Selection selection = this.plugin.getSelection(player);
        
        if(selection != null)
            return selection.getMinimumPoint();
        
        return null;
    }
    
    @Override
    public Location getPlayerSelectionMax(Player player){
        final Selection selection = this.plugin.getSelection(player);
        
        if(selection != null)
            return selection.getMaximumPoint();
        
        return null;
    }
    
}
