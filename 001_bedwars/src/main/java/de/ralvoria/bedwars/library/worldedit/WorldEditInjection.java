package de.ralvoria.bedwars.library.worldedit;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Reads and sets a player's WorldEdit selection; implemented by the WorldEdit extension libraries,
 * one per WorldEdit API version.
 */
public interface WorldEditInjection {

    int getAPIVersion();

    /**
     * Sets one of the two selection positions; the min and max getters read the selection back.
     */
    void setPlayerSelection1(Player player, Location loc);

    void setPlayerSelection2(Player player, Location loc);

    Location getPlayerSelectionMin(Player player);

    Location getPlayerSelectionMax(Player player);
}
