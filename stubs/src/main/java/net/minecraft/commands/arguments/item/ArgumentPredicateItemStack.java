// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an item argument: an item and its components.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;

public class ArgumentPredicateItemStack {

    private final Holder<Item> item;
    private final DataComponentPatch components;

    public ArgumentPredicateItemStack(Holder<Item> item, DataComponentPatch components) {
        this.item = item;
        this.components = components;
    }

    /** The item as text: id[components]. */
    public String a(HolderLookup.a registries) {
        return item.a() + components.toString();
    }
}
