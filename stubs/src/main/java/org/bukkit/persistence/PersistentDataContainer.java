// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {

    Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
