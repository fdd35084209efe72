/*
 * Adapts player selections to the WorldEdit 7 API. Corners are set through the player's session as
 * block vectors, and the minimum and maximum corners are read back from the session's current
 * selection region.
 */
package de.ralvoria.bedwars;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.selector.limit.PermissiveSelectorLimits;
import com.sk89q.worldedit.world.World;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class WorldEditModernSession implements WorldEditSession{

    protected final WorldEditPlugin worldEdit;

    public WorldEditModernSession(){
        this.worldEdit = (WorldEditPlugin) Bukkit.getServer().getPluginManager().getPlugin("WorldEdit");
    }

    @Override
    public int getAPIVersion(){
        return 7;
    }

    @Override
    public void setPrimarySelection(Player p, Location loc){
        // A null location leaves the selection unchanged.
        if(loc == null)
            return;

        final LocalSession session = this.worldEdit.getSession(p);
        // The selector belongs to the player's current world rather than loc's world, and
        // selections use permissive limits.
        final World world = BukkitAdapter.adapt(p.getWorld());
        final BlockVector3 vector = BlockVector3.at(loc.getX(), loc.getY(), loc.getZ());

        session.getRegionSelector(world)
            .selectPrimary(vector, PermissiveSelectorLimits.getInstance());
    }

    @Override
    public void setSecondarySelection(Player p, Location loc){
        if(loc == null)
            return;

        final LocalSession session = worldEdit.getSession(p);
        final World world = BukkitAdapter.adapt(p.getWorld());
        final BlockVector3 vector = BlockVector3.at(loc.getX(), loc.getY(), loc.getZ());

        session.getRegionSelector(world)
            .selectSecondary(vector, PermissiveSelectorLimits.getInstance());
    }

    @Override
    public Location getMinimumSelection(Player p){
        final LocalSession session = this.worldEdit.getSession(p);

        // Null when there is no session, no selection world, or no defined selection in that
        // world.
        if(session == null || session.getSelectionWorld() == null || !session.isSelectionDefined(session.getSelectionWorld()))
            return null;

        try{
            // The corner is placed into the player's current world, which can differ from the
            // selection world.
            return toLocation(p.getWorld(), session.getSelection(session.getSelectionWorld()).getMinimumPoint());
        }catch(IncompleteRegionException e){
            return null;
        }
    }

    @Override
    public Location getMaximumSelection(Player p){
        final LocalSession session = this.worldEdit.getSession(p);

        if(session == null || session.getSelectionWorld() == null || !session.isSelectionDefined(session.getSelectionWorld()))
            return null;

        try{
            return toLocation(p.getWorld(), session.getSelection(session.getSelectionWorld()).getMaximumPoint());
        }catch(IncompleteRegionException e){
            return null;
        }
    }

    /**
     * A null vector gives null; otherwise the block coordinates become a location with zero yaw
     * and pitch.
     */
    private @Nullable Location toLocation(org.bukkit.World world, @Nullable BlockVector3 vector){
        return vector != null ? new Location(world, vector.getX(), vector.getY(), vector.getZ()) : null;
    }
}
