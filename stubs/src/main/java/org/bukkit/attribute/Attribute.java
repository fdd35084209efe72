// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.attribute;

public enum Attribute implements org.bukkit.Keyed {

    GENERIC_MAX_HEALTH, GENERIC_FOLLOW_RANGE, GENERIC_KNOCKBACK_RESISTANCE, GENERIC_MOVEMENT_SPEED, GENERIC_ATTACK_DAMAGE, GENERIC_ATTACK_SPEED, GENERIC_ARMOR, MAX_HEALTH, FOLLOW_RANGE, KNOCKBACK_RESISTANCE, MOVEMENT_SPEED, ATTACK_DAMAGE, ATTACK_SPEED, ARMOR, SCALE;

    public org.bukkit.NamespacedKey getKey() {
        return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT).replace("generic_", ""));
    }
}
