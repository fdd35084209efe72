/*
 * Common contract for the WorldEdit adapters: set a player's selection corners and read them back,
 * where the getters may return null. getAPIVersion names each adapter's WorldEdit API level.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface WorldEditSession{

    public int getAPIVersion();
    public void setPrimarySelection(Player p, @Nullable Location loc);
    public void setSecondarySelection(Player p, @Nullable Location loc);
    public @Nullable Location getMinimumSelection(Player p);
    public @Nullable Location getMaximumSelection(Player p);
}
