/*
 * Checks that WorldEditInjectionV1 can move one corner of a selection the player already has while
 * the other corner is kept. Min and max are read back as boxes over both corners. It also checks
 * that a player with no selection gets one from setting both corners.
 */
package de.ralvoria.bwextlibrary.worldedit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.RegionSelector;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;
import standin.server.StandInServer;

class WorldEditInjectionV1Test {

    @Test
    void setsBothCornersOfAnExistingSelectionAndReadsBackTheBox() {
        final StandInServer server = StandInServer.start();
        final WorldEditPlugin worldEdit = new WorldEditPlugin();
        server.getPluginManager().addPlugin(worldEdit);
        server.getPluginManager().enablePlugin(worldEdit);
        final World world = server.createWorld("world");
        final StandInPlayer player = new StandInPlayer("Steve", new Location(world, 0, 64, 0));
        final RegionSelector selector = worldEdit.getSession(player).getRegionSelector(BukkitAdapter.adapt(world));
        // The starting box runs from (0,60,0) to (10,70,10).
        selector.selectPrimary(BlockVector3.at(0, 60, 0), null);
        selector.selectSecondary(BlockVector3.at(10, 70, 10), null);

        final WorldEditInjectionV1 injection = new WorldEditInjectionV1();
        injection.setPlayerSelection1(player, new Location(world, -5, 50, 20));

        // The primary corner becomes (-5,50,20) and the secondary stays (10,70,10). The smaller
        // value of each axis gives (-5,50,10) and the larger gives (10,70,20).
        assertEquals(new Location(world, -5, 50, 10), injection.getPlayerSelectionMin(player));
        assertEquals(new Location(world, 10, 70, 20), injection.getPlayerSelectionMax(player));

        injection.setPlayerSelection2(player, new Location(world, 30, 80, 5));

        assertEquals(new Location(world, -5, 50, 5), injection.getPlayerSelectionMin(player));
        assertEquals(new Location(world, 30, 80, 10), injection.getPlayerSelectionMax(player));

        // This player has never selected anything, so both corners come from the injection alone.
        final StandInPlayer newcomer = new StandInPlayer("Alex", new Location(world, 0, 64, 0));
        injection.setPlayerSelection1(newcomer, new Location(world, 1, 2, 3));
        injection.setPlayerSelection2(newcomer, new Location(world, 4, 5, 6));

        // The corners are already ordered on each axis, so min and max equal them.
        assertEquals(new Location(world, 1, 2, 3), injection.getPlayerSelectionMin(newcomer));
        assertEquals(new Location(world, 4, 5, 6), injection.getPlayerSelectionMax(newcomer));
    }
}
