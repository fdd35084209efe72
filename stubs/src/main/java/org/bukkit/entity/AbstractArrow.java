// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {

    double getDamage();

    void setDamage(double damage);

    int getKnockbackStrength();

    void setKnockbackStrength(int knockbackStrength);

    boolean isCritical();

    void setCritical(boolean critical);

    boolean isInBlock();

    PickupStatus getPickupStatus();

    void setPickupStatus(PickupStatus status);

    enum PickupStatus {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
