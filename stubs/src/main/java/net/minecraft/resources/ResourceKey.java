// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the key of a registry entry (e.g. a world's dimension).
package net.minecraft.resources;

import java.util.Objects;

public class ResourceKey<T> {

    private final MinecraftKey registry;
    private final MinecraftKey location;

    private ResourceKey(MinecraftKey registry, MinecraftKey location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> ResourceKey<T> a(MinecraftKey registry, MinecraftKey location) {
        return new ResourceKey<>(registry, location);
    }

    public MinecraftKey a() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey && ((ResourceKey<?>) o).registry.equals(registry) && ((ResourceKey<?>) o).location.equals(location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
