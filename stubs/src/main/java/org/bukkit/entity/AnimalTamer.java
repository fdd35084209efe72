// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {

    String getName();

    UUID getUniqueId();
}
