// Stand-in for the Bukkit API (no registry here serves it): marks a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
