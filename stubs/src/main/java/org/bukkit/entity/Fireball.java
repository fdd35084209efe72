// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import org.bukkit.util.Vector;

public interface Fireball extends Projectile, Explosive {

    void setDirection(Vector direction);

    Vector getDirection();

    void setAcceleration(Vector acceleration);

    Vector getAcceleration();
}
