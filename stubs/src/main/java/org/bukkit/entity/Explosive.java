// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

public interface Explosive extends Entity {

    void setYield(float yield);

    float getYield();

    void setIsIncendiary(boolean isIncendiary);

    boolean isIncendiary();
}
