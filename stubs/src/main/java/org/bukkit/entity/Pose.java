// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

public enum Pose {

    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, DYING;
}
