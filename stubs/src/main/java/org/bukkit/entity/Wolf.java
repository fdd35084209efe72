// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Wolf extends Tameable, Sittable {

    boolean isAngry();

    void setAngry(boolean angry);

    DyeColor getCollarColor();

    void setCollarColor(DyeColor color);
}
