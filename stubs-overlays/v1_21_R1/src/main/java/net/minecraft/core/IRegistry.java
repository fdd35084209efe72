// Stand-in for the Minecraft server internals of 1.21 R1 (net.minecraft, Spigot names), compile-only: a registry: values by key; b(key) gives the registry's own value type (the shared stand-in keeps the newest meanings).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.MinecraftKey;

/**
 * byKey and keys are written only by register(), which keeps them as the forward and reverse maps
 * of the same pairs.
 */
public class IRegistry<T> {

    /**
     * This class never assigns the static registry fields; read before assignment, they are null.
     */
    public static IRegistry.Any T;

    private final Map<MinecraftKey, T> byKey = new LinkedHashMap<>();
    private final Map<T, MinecraftKey> keys = new LinkedHashMap<>();

    /** Registers a value under the key. */
    public T register(MinecraftKey key, T value) {
        // A key registered twice keeps its first position in s() but maps to the newer value.
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    /** The value of that key, or null. */
    @SuppressWarnings("unchecked")
    public <R> R a(MinecraftKey key) {
        // The cast is unchecked: R is whatever type the caller assigns to, so a wrong type fails
        // with ClassCastException at the caller.
        return (R) byKey.get(key);
    }

    /** The value of that key, if any. */
    public Optional<T> b(MinecraftKey key) {
        return Optional.ofNullable(byKey.get(key));
    }

    /** The key of that value, or null. */
    public MinecraftKey b(T value) {
        return keys.get(value);
    }

    /** The holder of that key, if any. */
    public Optional<Holder.c<T>> c(MinecraftKey key) {
        // A new holder is built on every call.
        return Optional.ofNullable(byKey.get(key)).map(value -> new Holder.c<>(key, value));
    }

    /** Whether the key is registered. */
    public boolean d(MinecraftKey key) {
        return byKey.containsKey(key);
    }

    /** All values. */
    public Stream<T> s() {
        // Values come in order of first registration.
        return byKey.values().stream();
    }

    public static IRegistry.Any al;
    public static IRegistry.Any Z;
    public static IRegistry.Any W;
    public static IRegistry.Any Y;
    public static IRegistry.Any ai;
    public java.util.stream.Stream<T> t(Object... args) {
        return null;
    }
    public static IRegistry.Any V;
    public static IRegistry.Any X;
    public static IRegistry.Any ah;
    public static IRegistry.Any S;
    public static IRegistry.Any U_2;
    public static IRegistry.Any ag;
    public static IRegistry.Any R;
    public static IRegistry.Any aj;
    public static IRegistry.Any U;

    public static <T> T b(Object... args) {
        return null;
    }

    /**
     * Ignores its arguments and gives the same stream as s().
     */
    public Stream<T> g(Object... args) {
        return s();
    }

    /** A registry whose values older versions use without a type. */
    @SuppressWarnings("rawtypes")
    public static class Any extends IRegistry {

        /**
         * Every method of Any ignores its arguments and returns null; R takes whatever type the
         * caller assigns to.
         */
        public <R> R get(Object... args) {
            return null;
        }

        public <R> R getKey(Object... args) {
            return null;
        }

        public <R> R getOptional(Object... args) {
            return null;
        }

        public <R> R a(Object... args) {
            return null;
        }

        public <R> R d(Object... args) {
            return null;
        }
    }
}
