// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an entity's value of one attribute, with its modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.MinecraftKey;

public class AttributeModifiable {

    private final Holder<AttributeBase> attribute;
    /** The modifiers by id. */
    private final Map<MinecraftKey, AttributeModifier> d = new LinkedHashMap<>();
    private double baseValue;

    public AttributeModifiable(Holder<AttributeBase> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.a().defaultValue();
    }

    public void addModifier(AttributeModifier modifier) {
        d.put(modifier.a(), modifier);
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    /** The value with the modifiers. */
    public double f() {
        double value = baseValue;

        for (AttributeModifier m : d.values()) {
            if (m.c() == AttributeModifier.Operation.a)
                value += m.<Double>b();
        }

        double result = value;

        for (AttributeModifier m : d.values()) {
            if (m.c() == AttributeModifier.Operation.b)
                result += value * m.<Double>b();
        }

        for (AttributeModifier m : d.values()) {
            if (m.c() == AttributeModifier.Operation.c)
                result *= 1 + m.<Double>b();
        }

        // Not clamped to the attribute's range, unlike the server, which sanitizes the result.
        return result;
    }
}
