// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.world;

/** WorldEdit's view of a Bukkit world; equal for the same Bukkit world. */
public final class World {

    private final org.bukkit.World bukkitWorld;

    public World(org.bukkit.World bukkitWorld) {
        this.bukkitWorld = bukkitWorld;
    }

    public org.bukkit.World getBukkitWorld() {
        return bukkitWorld;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof World && ((World) obj).bukkitWorld.equals(bukkitWorld);
    }

    @Override
    public int hashCode() {
        return bukkitWorld.hashCode();
    }
}
