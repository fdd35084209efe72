// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a kind of attribute (e.g. attack damage).
package net.minecraft.world.entity.ai.attributes;

public class AttributeBase {

    private final String name;
    private final double defaultValue;

    public AttributeBase(String name, double defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public double defaultValue() {
        return defaultValue;
    }

    /** The name (1.17 name). */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static <T> T a(Object... args) {
        return null;
    }
}
