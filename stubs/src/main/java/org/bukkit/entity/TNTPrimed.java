// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

public interface TNTPrimed extends Explosive {

    void setFuseTicks(int fuseTicks);

    int getFuseTicks();

    Entity getSource();

    void setSource(Entity source);
}
