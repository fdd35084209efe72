// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.selections.RegionSelection;
import com.sk89q.worldedit.bukkit.selections.Selection;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionSelector;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** The WorldEdit plug-in: one session per player, holding that player's selection. */
public class WorldEditPlugin extends JavaPlugin {

    private final Map<UUID, LocalSession> sessions = new HashMap<>();

    public WorldEditPlugin() {
        super(new PluginDescriptionFile("WorldEdit", "7", WorldEditPlugin.class.getName()), null);
    }

    public LocalSession getSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new LocalSession());
    }

    /** WorldEdit 6: the player's selection in the player's world, or null when it is incomplete. */
    public Selection getSelection(Player player) {
        final RegionSelector selector = getSession(player).getRegionSelector(BukkitAdapter.adapt(player.getWorld()));
        try {
            final Region region = selector.getRegion();
            return new RegionSelection(player.getWorld(), selector, region) {};
        } catch (IncompleteRegionException e) {
            return null;
        }
    }

    /** WorldEdit 6: makes the selection's box the player's selection. */
    public void setSelection(Player player, Selection selection) {
        final RegionSelector selector = getSession(player).getRegionSelector(BukkitAdapter.adapt(selection.getWorld()));
        selector.selectPrimary(BukkitUtil.toVector(selection.getMinimumPoint()), null);
        selector.selectSecondary(BukkitUtil.toVector(selection.getMaximumPoint()), null);
    }
}
