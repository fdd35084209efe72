// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

public interface Sittable {

    boolean isSitting();

    void setSitting(boolean sitting);
}
