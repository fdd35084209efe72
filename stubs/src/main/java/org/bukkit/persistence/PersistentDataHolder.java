// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
