// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory;

public enum EquipmentSlot {

    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD;
}
