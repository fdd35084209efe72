// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a sound channel (master, music, ...).
package net.minecraft.sounds;

public enum SoundCategory {
    a, // master
    b, // music
    c, // records
    d, // weather
    e, // blocks
    f, // hostile
    g, // neutral
    h, // players
    i, // ambient
    j  // voice
}
