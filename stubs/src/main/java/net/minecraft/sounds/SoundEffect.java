// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a sound.
package net.minecraft.sounds;

import net.minecraft.resources.MinecraftKey;

public class SoundEffect {

    private final MinecraftKey key;

    private SoundEffect(MinecraftKey key) {
        this.key = key;
    }

    /** A sound of that id whose range grows with its volume. */
    public static SoundEffect a(MinecraftKey key) {
        return new SoundEffect(key);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
