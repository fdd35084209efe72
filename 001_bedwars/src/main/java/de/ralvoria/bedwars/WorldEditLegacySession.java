/*
 * Adapts player selections to the older WorldEdit Bukkit API and reports API version 1. Selection
 * corners are set through the player's session, and corner locations are read from the player's
 * Selection object.
 */
package de.ralvoria.bedwars;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitUtil;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.Selection;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class WorldEditLegacySession implements WorldEditSession{

    protected final WorldEditPlugin worldEdit;

    public WorldEditLegacySession(){
        // The field is null if no plugin named "WorldEdit" is loaded.
        this.worldEdit = (WorldEditPlugin) Bukkit.getServer().getPluginManager().getPlugin("WorldEdit");
    }

    @Override
    public int getAPIVersion(){
        return 1;
    }

    @Override
    public void setPrimarySelection(Player p, Location loc){
        LocalSession session = worldEdit.getSession(p);

        // A player without a session is left unchanged.
        if(session == null)
            return;

        // The selector is taken for the world of the given location, and no selector limits are
        // passed.
        session.getRegionSelector(BukkitUtil.getLocalWorld(loc.getWorld()))
            .selectPrimary(BukkitUtil.toVector(loc), null);
    }

    @Override
    public void setSecondarySelection(Player p, Location loc){
        LocalSession session = worldEdit.getSession(p);

        if(session == null)
            return;

        session.getRegionSelector(BukkitUtil.getLocalWorld(loc.getWorld()))
                .selectSecondary(BukkitUtil.toVector(loc), null);
    }

    @Override
    public Location getMinimumSelection(Player p){
        Selection selection = worldEdit.getSelection(p);

        // Null when the player has no selection.
        return (selection != null ? selection.getMinimumPoint() : null);
    }

    @Override
    public Location getMaximumSelection(Player p){
        Selection selection = worldEdit.getSelection(p);

        return (selection != null ? selection.getMaximumPoint() : null);
    }
}
