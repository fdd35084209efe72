// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit;

public enum SkullType {

    /**
     * Lacks Bukkit's DRAGON and PIGLIN.
     */
    SKELETON, WITHER, ZOMBIE, PLAYER, CREEPER;
}
