/*
 * Defines a player-bound two-point selection whose corner getters may return null. hasSelection is
 * true only when both corners are non-null, and since it calls both getters, it triggers any lazy
 * recalculation an implementation does.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public abstract class RegionSelection {

    @Getter
    protected final Player player;

    public RegionSelection(Player player) {
        this.player = player;
    }

    public abstract void setPos1(@Nullable Location loc);

    public abstract void setPos2(@Nullable Location loc);

    @Nullable
    public abstract Location getMinCorner();

    @Nullable
    public abstract Location getMaxCorner();

    public boolean hasSelection() {
        return this.getMinCorner() != null && this.getMaxCorner() != null;
    }
}
