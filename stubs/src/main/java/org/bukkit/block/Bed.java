// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block;

import org.bukkit.DyeColor;

public interface Bed extends TileState {

    DyeColor getColor();

    void setColor(DyeColor color);
}
