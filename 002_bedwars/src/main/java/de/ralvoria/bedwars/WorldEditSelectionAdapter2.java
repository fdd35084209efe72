/*
 * Reads and writes a player's selection points through WorldEdit's session API. The setters give a
 * point to the region selector of the player's current world, as its primary or secondary
 * position. The getters return the minimum and maximum corners of the defined selection, which
 * need not match the points as they were set. The getters return null when there is no session, no
 * selection world or no complete selection.
 */
package de.ralvoria.bedwars;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.regions.selector.limit.PermissiveSelectorLimits;
import com.sk89q.worldedit.world.World;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class WorldEditSelectionAdapter2 implements SelectionAdapter {

    /**
     * Looked up by plugin name once, when the adapter is constructed.
     */
    final protected WorldEditPlugin worldEdit;

    public WorldEditSelectionAdapter2(){
        worldEdit = (WorldEditPlugin) Bukkit.getServer().getPluginManager().getPlugin("WorldEdit");
    }

    @Override
    public int getAPIVersion() {
        return 7;
    }

    @Override
    public void setFirstPoint(final Player player, final Location firstPoint) {
        // A null point is ignored, leaving the existing selection unchanged.
        if (firstPoint == null)
            return;

        final LocalSession session = worldEdit.getSession(player);
        final World world = BukkitAdapter.adapt(player.getWorld());
        final BlockVector3 newPoint = BlockVector3.at(
                firstPoint.getX(),
                firstPoint.getY(),
                firstPoint.getZ());

        final RegionSelector selection = session.getRegionSelector(world);

        selection.selectPrimary(newPoint, PermissiveSelectorLimits.getInstance());
    }

    @Override
    public void setSecondPoint(final Player player, final Location secondPoint) {
        if (secondPoint == null)
            return;

        final LocalSession session = worldEdit.getSession(player);
        final World world = BukkitAdapter.adapt(player.getWorld());
        final BlockVector3 newPoint = BlockVector3.at(
                secondPoint.getX(),
                secondPoint.getY(),
                secondPoint.getZ());

        final RegionSelector selection = session.getRegionSelector(world);

        selection.selectSecondary(newPoint, PermissiveSelectorLimits.getInstance());
    }

    @Override
    public Location getFirstPoint(final Player player) {
        final LocalSession session = worldEdit.getSession(player);

        if (session != null && session.getSelectionWorld() != null && session.isSelectionDefined(session.getSelectionWorld())) {
            try {
                // The corners are per-axis extremes: a primary (10,64,5) and a secondary (0,70,20)
                // give a first point of (0,64,5) and a second point of (10,70,20). The Location
                // uses the player's current world, not the selection world.
                return toLocation(player.getWorld(), session.getSelection(session.getSelectionWorld()).getMinimumPoint());
            } catch (final IncompleteRegionException e) {} // we just return null
        }

        return null;
    }

    @Override
    public Location getSecondPoint(final Player player) {
        final LocalSession session = worldEdit.getSession(player);

        if (session != null && session.getSelectionWorld() != null && session.isSelectionDefined(session.getSelectionWorld())) {
            try {
                return toLocation(player.getWorld(), session.getSelection(session.getSelectionWorld()).getMaximumPoint());
            } catch (final IncompleteRegionException e) {} // we just return null
        }

        return null;
    }

    @Nullable
    private Location toLocation(org.bukkit.World world, @Nullable BlockVector3 vec) {
		// A null vector yields null rather than a Location.
		return vec == null ? null : new Location(world, vec.getX(), vec.getY(), vec.getZ());
	}
}
