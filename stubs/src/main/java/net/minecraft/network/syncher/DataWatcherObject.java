// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the key of one metadata value of an entity.
package net.minecraft.network.syncher;

public class DataWatcherObject<T> {

    private final int id;

    public DataWatcherObject(int id) {
        this.id = id;
    }

    /** The metadata index. */
    public int a() {
        return id;
    }

    @Override
    public String toString() {
        return "DataWatcherObject[" + id + "]";
    }
}
