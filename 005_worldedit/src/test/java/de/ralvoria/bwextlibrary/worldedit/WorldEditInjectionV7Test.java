/*
 * Checks that WorldEditInjectionV7 reads a player's session selection and reports null until both
 * corners exist. The selection is first made through the WorldEdit selector directly, then
 * replaced through the injection's setters. Min and max are the per-axis bounds of the two
 * corners.
 */
package de.ralvoria.bwextlibrary.worldedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.regions.selector.limit.PermissiveSelectorLimits;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;
import standin.server.StandInServer;

class WorldEditInjectionV7Test {

    @Test
    void readsAndSetsTheSessionSelectionAndNullWithoutOne() {
        final StandInServer server = StandInServer.start();
        final WorldEditPlugin worldEdit = new WorldEditPlugin();
        server.getPluginManager().addPlugin(worldEdit);
        server.getPluginManager().enablePlugin(worldEdit);
        final World world = server.createWorld("world");
        final StandInPlayer player = new StandInPlayer("Alex", new Location(world, 0, 64, 0));
        final WorldEditInjectionV7 injection = new WorldEditInjectionV7();

        // The session has no selection at all yet.
        assertNull(injection.getPlayerSelectionMin(player));
        assertNull(injection.getPlayerSelectionMax(player));

        final RegionSelector selector = worldEdit.getSession(player).getRegionSelector(BukkitAdapter.adapt(world));
        selector.selectPrimary(BlockVector3.at(8, 40, -3), PermissiveSelectorLimits.getInstance());

        // With only the primary corner chosen, the region is incomplete and still gives null.
        assertNull(injection.getPlayerSelectionMin(player));

        selector.selectSecondary(BlockVector3.at(-2, 90, 7), PermissiveSelectorLimits.getInstance());

        // The corners (8,40,-3) and (-2,90,7) give min (-2,40,-3) and max (8,90,7), each axis
        // taken separately.
        assertEquals(new Location(world, -2, 40, -3), injection.getPlayerSelectionMin(player));
        assertEquals(new Location(world, 8, 90, 7), injection.getPlayerSelectionMax(player));

        injection.setPlayerSelection1(player, new Location(world, 10, 70, -5));
        injection.setPlayerSelection2(player, new Location(world, -3, 60, 12));

        // The new corners (10,70,-5) and (-3,60,12) replace the old ones completely, giving min
        // (-3,60,-5) and max (10,70,12).
        assertEquals(new Location(world, -3, 60, -5), injection.getPlayerSelectionMin(player));
        assertEquals(new Location(world, 10, 70, 12), injection.getPlayerSelectionMax(player));
    }
}
