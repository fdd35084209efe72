package de.ralvoria.bedwars;

import org.bukkit.inventory.ItemStack;

/**
 * Makes item stacks from the material mappings, in the form the running server uses (before
 * 1.13 with the legacy data as damage value).
 */
public class ItemFactory {

    /**
     * A new stack of one item. Throws IllegalArgumentException for a mapping this server does not
     * support (see MaterialMapping.isSupported()).
     */
    public static ItemStack create(MaterialMapping mapping) {
        // A null mapping is refused here, before the wrapper is read.
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        // The wrapper is null for a mapping that has no material on the running server.
        if (mapping.wrapper == null)
            throw new IllegalArgumentException("Material " + mapping.name() + " is not supported by this server");

        final ItemStack stack = mapping.wrapper.toItemStack();

        // Forced to one item, whatever amount the wrapper's stack carries.
        stack.setAmount(1);

        return stack;
    }

    /**
     * A new stack of the given size.
     */
    public static ItemStack create(MaterialMapping mapping, int amount) {
        // Goes through create(mapping), so its null and unsupported checks apply; the amount
        // itself is not range-checked.
        final ItemStack stack = create(mapping);

        stack.setAmount(amount);

        return stack;
    }
}
