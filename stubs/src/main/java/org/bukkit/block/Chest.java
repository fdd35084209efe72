// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block;

public interface Chest extends Container, Lidded {
}
