// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the kinds of item components.
package net.minecraft.core.component;

import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class DataComponents {

    /** The attribute modifiers of an item. */
    public static final DataComponentType<ItemAttributeModifiers> o = new DataComponentType<>(MinecraftKey.a("attribute_modifiers"));

    public static Object n;
}
