// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
