// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the game's version constants.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class SharedConstants {

    /**
     * A fixed data version here, while the game reports the version it runs.
     */
    private static final WorldVersion VERSION = () -> new DataVersion(4440);

    /** The version of the game. */
    public static WorldVersion b() {
        return VERSION;
    }
}
