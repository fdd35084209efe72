// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): an attribute value as CraftBukkit 1.21.6-1.21.8 keeps it (with its Minecraft attribute instance).
package org.bukkit.craftbukkit.v1_21_R5.attribute;

import net.minecraft.core.Holder;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;

import standin.server.world.StandInAttributeInstance;

public class CraftAttributeInstance extends StandInAttributeInstance {

    /** The Minecraft attribute instance (kept equal to the Bukkit side's base value and modifiers). */
    private AttributeModifiable handle;

    public CraftAttributeInstance(Attribute attribute, double defaultValue) {
        super(attribute, defaultValue);
        sync();
    }

    @Override
    public void setBaseValue(double value) {
        super.setBaseValue(value);
        sync();
    }

    @Override
    public void addModifier(AttributeModifier modifier) {
        super.addModifier(modifier);
        sync();
    }

    @Override
    public void removeModifier(AttributeModifier modifier) {
        super.removeModifier(modifier);
        sync();
    }

    /** Builds the Minecraft instance anew from the base value and the modifiers. */
    private void sync() {
        // CraftBukkit wraps the entity's own Minecraft instance and changes it in place; this stub
        // builds a fresh instance on each change, so an earlier handle keeps the old values.
        final AttributeModifiable nms = new AttributeModifiable(Holder.a(new AttributeBase(getAttribute().name().toLowerCase(java.util.Locale.ROOT), getDefaultValue())));

        nms.setBaseValue(getBaseValue());

        for (AttributeModifier modifier : getModifiers()) {
            final net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation;

            switch (modifier.getOperation()) {
            case ADD_SCALAR:
                operation = net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.b;
                break;
            case MULTIPLY_SCALAR_1:
                operation = net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.c;
                break;
            default:
                operation = net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.a;
            }

            nms.addModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(MinecraftKey.a(modifier.getKey().toString()), modifier.getAmount(), operation));
        }

        this.handle = nms;
    }
}
