/*
 * Bridges a bedwars library's WorldEdit abstraction to the WorldEdit 7 API through each player's
 * WorldEdit session. The setters place the primary and secondary corners in the selector for the
 * player's current world. The getters read the corners of a defined selection back as Bukkit
 * locations via toLocation, yielding null when no complete selection exists.
 */
package de.ralvoria.bwextlibrary.worldedit;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.selector.limit.PermissiveSelectorLimits;

import de.ralvoria.bedwars.library.worldedit.WorldEditInjection;

import javax.annotation.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Adapter to the WorldEdit 7 API, reading and setting a player's current region selection as Bukkit
 * locations.
 */
public class WorldEditInjectionV7 implements WorldEditInjection {

    protected final WorldEditPlugin plugin;

    /**
     * Resolves the plugin registered under the name "WorldEdit" once and casts it; every other
     * method relies on this field.
     */
    public WorldEditInjectionV7(){
        this.plugin = (WorldEditPlugin) Bukkit.getServer().getPluginManager().getPlugin("WorldEdit");
    }

    @Override
    public int getAPIVersion() {
        return 7;
    }

    @Override
    public void setPlayerSelection1(Player player, Location loc){
        // The location's double coordinates go through BlockVector3.at, and the permissive limits
        // instance is passed so no selector limits are applied to the point.
        plugin.getSession(player).getRegionSelector(BukkitAdapter.adapt(player.getWorld()))
            .selectPrimary(BlockVector3.at(loc.getX(), loc.getY(), loc.getZ()), PermissiveSelectorLimits.getInstance());
    }

    @Override
    public void setPlayerSelection2(Player player, Location loc){
        plugin.getSession(player).getRegionSelector(BukkitAdapter.adapt(player.getWorld()))
            .selectSecondary(BlockVector3.at(loc.getX(), loc.getY(), loc.getZ()), PermissiveSelectorLimits.getInstance());
    }

    @Override
    public Location getPlayerSelectionMin(Player player){
        final LocalSession session = plugin.getSession(player);

        // The selection world is checked for null before isSelectionDefined is called with it; no
        // session, no selection world or an undefined selection all return null.
        if(session == null || session.getSelectionWorld() == null || !session.isSelectionDefined(session.getSelectionWorld()))
            return null;

        // An IncompleteRegionException is swallowed and falls through to the null return below.
        try {
            // The region is read from the session's selection world, but the Location is built in
            // the player's current world.
            return toLocation(player.getWorld(), session.getSelection(session.getSelectionWorld()).getMinimumPoint());
        } catch(IncompleteRegionException ex){}

        return null;
    }

    @Override
    public Location getPlayerSelectionMax(Player player){
        final LocalSession session = plugin.getSession(player);

        if(session == null || session.getSelectionWorld() == null || !session.isSelectionDefined(session.getSelectionWorld()))
            return null;

        try {
            // Same path as getPlayerSelectionMin, reading the maximum corner instead.
            return toLocation(player.getWorld(), session.getSelection(session.getSelectionWorld()).getMaximumPoint());
        } catch(IncompleteRegionException ex){}

        return null;
    }

    @Nullable
    private Location toLocation(World world, @Nullable BlockVector3 vec){
        // A null vector maps to null; otherwise the integer block coordinates become doubles, so
        // (3, 64, -2) gives a Location at 3.0, 64.0, -2.0.
        if(vec == null)
            return null;

        return new Location(world, vec.getX(), vec.getY(), vec.getZ());
    }
}
