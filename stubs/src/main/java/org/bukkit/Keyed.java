// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
