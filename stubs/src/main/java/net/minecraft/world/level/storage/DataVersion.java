// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a version of saved data.
package net.minecraft.world.level.storage;

public class DataVersion {

    private final int version;

    public DataVersion(int version) {
        this.version = version;
    }

    /** The version number. */
    public int b() {
        return version;
    }

    /** The version number (older name). */
    public int c() {
        return version;
    }
}
