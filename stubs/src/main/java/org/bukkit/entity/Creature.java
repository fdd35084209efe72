// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

public interface Creature extends Mob {
}
