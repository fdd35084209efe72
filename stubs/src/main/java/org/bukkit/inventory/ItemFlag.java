// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory;

public enum ItemFlag {

    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_ADDITIONAL_TOOLTIP, HIDE_DYE;
}
