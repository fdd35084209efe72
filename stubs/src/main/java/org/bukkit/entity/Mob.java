// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

public interface Mob extends LivingEntity {

    LivingEntity getTarget();

    void setTarget(LivingEntity target);

    boolean isAware();

    void setAware(boolean aware);
}
