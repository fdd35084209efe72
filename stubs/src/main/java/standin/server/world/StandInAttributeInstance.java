// Stand-in server (no Minecraft server can be had here): an attribute's base value and modifiers, with the value they give.
package standin.server.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

/**
 * Keeps an attribute's base value and its modifiers keyed by modifier UUID, and computes the value
 * from them on each call to getValue.
 */
public class StandInAttributeInstance implements AttributeInstance {

    private final Attribute attribute;
    private final double defaultValue;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public StandInAttributeInstance(Attribute attribute, double defaultValue) {
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.baseValue = defaultValue;
    }

    @Override
    public Attribute getAttribute() {
        return attribute;
    }

    @Override
    public double getBaseValue() {
        return baseValue;
    }

    @Override
    public void setBaseValue(double value) {
        baseValue = value;
    }

    @Override
    public Collection<AttributeModifier> getModifiers() {
        return new ArrayList<>(modifiers.values());
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.getUniqueId()))
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.getUniqueId(), modifier);
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        modifiers.remove(modifier.getUniqueId());
    }

    /** Base plus additions, times (1 + scalar additions), times each (1 + multiplier). */
    @Override
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER)
                value += m.getAmount();
        double result = value;
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR)
                result += value * m.getAmount();
        for (AttributeModifier m : modifiers.values())
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1)
                result *= 1 + m.getAmount();
        // The server clamps this result to the attribute's allowed range, but this stub returns it
        // as computed, so it can fall outside that range.
        return result;
    }

    @Override
    public double getDefaultValue() {
        return defaultValue;
    }
}
