// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): Bukkit sounds to Minecraft sounds.
package org.bukkit.craftbukkit.v1_21_R5;

import net.minecraft.core.Holder;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.sounds.SoundEffect;

import org.bukkit.Sound;

public class CraftSound {

    public static Holder<SoundEffect> bukkitToMinecraftHolder(Sound sound) {
        return Holder.a(SoundEffect.a(MinecraftKey.a(sound.getKey().toString())));
    }
}
