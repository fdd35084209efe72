// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the attribute modifiers of an item.
package net.minecraft.world.item.component;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ItemAttributeModifiers {

    /** No modifiers. */
    public static final ItemAttributeModifiers a = new ItemAttributeModifiers(Collections.emptyList());

    private final List<c> modifiers;

    public ItemAttributeModifiers(List<c> modifiers) {
        this.modifiers = modifiers;
    }

    /** The modifiers. */
    public List<c> b() {
        return modifiers;
    }

    /** One modifier of one attribute (older name). */
    public static class b {

        private final Holder<AttributeBase> attribute;
        private final AttributeModifier modifier;

        public b(Holder<AttributeBase> attribute, AttributeModifier modifier) {
            this.attribute = attribute;
            this.modifier = modifier;
        }

        public Holder<AttributeBase> a() {
            return attribute;
        }

        public AttributeModifier b() {
            return modifier;
        }
    }

    /** One modifier of one attribute. */
    public static class c extends b {

        public c(Holder<AttributeBase> attribute, AttributeModifier modifier) {
            super(attribute, modifier);
        }
    }

}
