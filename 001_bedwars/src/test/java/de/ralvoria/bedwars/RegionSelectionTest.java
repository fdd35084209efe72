/*
 * Checks three RegionSelection implementations against the same box: WorldEditRegionSelection over
 * both WorldEdit session kinds, and BasicRegionSelection. setUp starts a server, enables a
 * WorldEditPlugin and puts the player in world "arena". assertBox sets two corners given in mixed
 * order. It expects a selection to exist only once both corners are set, and its min and max
 * corners to be computed per axis.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.server.StandInPlayer;
import standin.server.StandInServer;

class RegionSelectionTest {

    private StandInServer server;
    private World world;
    private StandInPlayer player;

    @BeforeEach
    void setUp() {
        server = StandInServer.start();
        final WorldEditPlugin worldEdit = new WorldEditPlugin();
        server.getPluginManager().addPlugin(worldEdit);
        server.getPluginManager().enablePlugin(worldEdit);
        world = server.createWorld("arena");
        player = new StandInPlayer("Builder", new Location(world, 0, 64, 0));
    }

    /**
     * The corners (5,70,-3) and (1,64,8) mix high and low values, so neither is itself the minimum
     * or maximum: per axis the minimum is (1,64,-3) and the maximum (5,70,8).
     */
    private void assertBox(RegionSelection selection) {
        assertFalse(selection.hasSelection());
        selection.setPos1(new Location(world, 5, 70, -3));
        assertFalse(selection.hasSelection());
        selection.setPos2(new Location(world, 1, 64, 8));

        assertTrue(selection.hasSelection());
        assertEquals(new Location(world, 1, 64, -3), selection.getMinCorner());
        assertEquals(new Location(world, 5, 70, 8), selection.getMaxCorner());
    }

    @Test
    void worldEdit7SessionHoldsTheCorners() {
        assertBox(new WorldEditRegionSelection(player, new WorldEditModernSession()));
    }

    @Test
    void worldEdit6SessionHoldsTheCorners() {
        assertBox(new WorldEditRegionSelection(player, new WorldEditLegacySession()));
    }

    @Test
    void builtInToolHoldsTheCornersOnlyInThePlayersWorld() {
        final BasicRegionSelection selection = new BasicRegionSelection(player);
        assertBox(selection);

        // Setting pos2 in another world makes hasSelection false, since the built-in tool only
        // counts corners in the player's world.
        selection.setPos2(new Location(server.createWorld("elsewhere"), 1, 64, 8));

        assertFalse(selection.hasSelection());
    }
}
