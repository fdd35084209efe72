// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Sheep extends Animals {

    DyeColor getColor();

    void setColor(DyeColor color);

    boolean isSheared();

    void setSheared(boolean flag);
}
