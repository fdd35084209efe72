// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an entity's metadata values (synched entity data).
package net.minecraft.network.syncher;

import java.util.Arrays;

public class DataWatcher {

    /** The values by metadata index; null where an index is unused. */
    private Item<?>[] e = new Item<?>[0];

    public DataWatcher() {
    }

    /** Defines a value with its default. */
    public <T> void define(DataWatcherObject<T> key, T value) {
        // Redefining an index silently replaces it here; the server's data throws on a duplicate
        // id.
        if (key.a() >= e.length)
            e = Arrays.copyOf(e, key.a() + 1);

        e[key.a()] = new Item<>(key, value);
    }

    /** The value of that key. */
    @SuppressWarnings("unchecked")
    public <T> T a(DataWatcherObject<T> key) {
        return ((Item<T>) item(key)).value;
    }

    /** Sets the value of that key. */
    @SuppressWarnings("unchecked")
    public <T> void a(DataWatcherObject<T> key, T value) {
        ((Item<T>) item(key)).value = value;
    }

    /** All values as they are sent to clients. */
    public java.util.List<b<?>> c() {
        final java.util.List<b<?>> values = new java.util.ArrayList<>();

        for (Item<?> item : e) {
            if (item != null)
                values.add(item.e());
        }

        return values;
    }

    private Item<?> item(DataWatcherObject<?> key) {
        if (key.a() >= e.length || e[key.a()] == null)
            throw new IllegalArgumentException("Metadata " + key.a() + " is not defined for this entity");

        return e[key.a()];
    }

    @Override
    public String toString() {
        return Arrays.toString(e);
    }

    /** One value and its key. */
    public static class Item<T> {

        private final DataWatcherObject<T> key;
        private T value;

        public Item(DataWatcherObject<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public DataWatcherObject<T> a() {
            return key;
        }

        public T b() {
            return value;
        }

        /** This value as it is sent to clients. */
        public b<T> e() {
            return new b<>(key.a(), value);
        }

        @Override
        public String toString() {
            return key.a() + "=" + value;
        }
    }

    /** A value as it is sent to clients: index and value. */
    public static class b<T> {

        private final int id;
        private final T value;

        public b(int id, T value) {
            this.id = id;
            this.value = value;
        }

        public int a() {
            return id;
        }

        public T c() {
            return value;
        }

        @Override
        public String toString() {
            return id + "=" + value;
        }
    }

    /**
     * Returns null whatever the arguments.
     */
    public static <T> T b(Object... args) {
        return null;
    }

    public static <T> T set(Object... args) {
        return null;
    }
}
