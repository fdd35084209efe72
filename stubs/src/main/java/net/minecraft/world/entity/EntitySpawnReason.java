// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): why an entity is created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    a, // natural
    b, // chunk generation
    c, // spawner
    d, // structure
    e, // breeding
    f, // command
    g, // mob summoned
    h  // load
}
