// Stand-in for the Minecraft server internals of 1.20 R4 (net.minecraft, Spigot names), compile-only: a change of an attribute's value; d() is the amount and e() the operation (the shared stand-in keeps the newest meanings).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.MinecraftKey;

/**
 * All three fields are final and set only by the constructor, so a modifier never changes once
 * built. Here d() gives the amount and e() the operation.
 */
public class AttributeModifier {

    private final MinecraftKey id;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(MinecraftKey id, double amount, Operation operation) {
        this.id = id;
        this.amount = amount;
        this.operation = operation;
    }

    public MinecraftKey a() {
        return id;
    }

    /** The amount. */
    public double d() {
        return amount;
    }

    /** The operation. */
    public Operation e() {
        return operation;
    }

    /** How the amount applies. */
    public enum Operation {
        a, // add value
        b, // add multiplied base
        c  // add multiplied total
    }

    /**
     * These static forms ignore their arguments and always give null or 0.
     */
    public static <T> T getOperation(Object... args) {
        return null;
    }
    public static double getAmount(Object... args) {
        return 0;
    }
    public static <T> T getUniqueId(Object... args) {
        return null;
    }
}
