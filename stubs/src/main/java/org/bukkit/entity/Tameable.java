// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

public interface Tameable extends Animals {

    boolean isTamed();

    void setTamed(boolean tame);

    AnimalTamer getOwner();

    void setOwner(AnimalTamer tamer);
}
