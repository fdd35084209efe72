// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a kind of item component.
package net.minecraft.core.component;

import net.minecraft.resources.MinecraftKey;

public class DataComponentType<T> {

    private final MinecraftKey key;

    public DataComponentType(MinecraftKey key) {
        this.key = key;
    }

    public MinecraftKey key() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
