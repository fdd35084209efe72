// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block;

public enum Biome implements org.bukkit.Keyed {

    PLAINS, THE_VOID, FOREST, DESERT, OCEAN, THE_END, NETHER_WASTES;

    public org.bukkit.NamespacedKey getKey() {
        return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }
}
