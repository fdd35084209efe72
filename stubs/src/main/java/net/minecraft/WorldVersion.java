// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the version of the game.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {

    /** The data version. */
    DataVersion a();

    /** The data version (older name). */
    default DataVersion d() {
        return a();
    }

    static <T> T d(Object... args) {
        return null;
    }
}
