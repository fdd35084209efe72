// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a change of an attribute's value.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.MinecraftKey;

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

    /** The amount (typed by the caller: older versions used this name otherwise). */
    @SuppressWarnings("unchecked")
    public <T> T b() {
        return (T) Double.valueOf(amount);
    }

    /** The operation. */
    public Operation c() {
        return operation;
    }

    /** How the amount applies. */
    public enum Operation {
        a, // add value
        b, // add multiplied base
        c  // add multiplied total
    }

    public static <T> T getOperation(Object... args) {
        return null;
    }
    public static double getAmount(Object... args) {
        return 0;
    }
    public static <T> T getUniqueId(Object... args) {
        return null;
    }
    public static double d(Object... args) {
        return 0;
    }
    public static <T> T e(Object... args) {
        return null;
    }
}
