// Stand-in for the Bukkit API (no registry here serves it): handlers run from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR;

    public int getSlot() {
        return ordinal();
    }
}
