// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an entity's pose.
package net.minecraft.world.entity;

public enum EntityPose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    LONG_JUMPING,
    DYING,
    CROAKING,
    USING_TONGUE,
    SITTING,
    ROARING,
    SNIFFING,
    EMERGING,
    DIGGING
}
