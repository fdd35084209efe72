// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a reference to a registry value.
package net.minecraft.core;

public interface Holder<T> {

    /** The value. */
    T a();

    /** A holder of the value itself. */
    static <T> Holder<T> a(T value) {
        return () -> value;
    }

    /** A holder of a registered value. */
    class c<T> implements Holder<T> {

        private final net.minecraft.resources.MinecraftKey key;
        private final T value;

        public c(net.minecraft.resources.MinecraftKey key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T a() {
            return value;
        }

        @Override
        public String toString() {
            return "Reference[" + key + "]";
        }
    }
}
