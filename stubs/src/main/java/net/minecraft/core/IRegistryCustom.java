// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): access to all registries.
package net.minecraft.core;

public interface IRegistryCustom extends HolderLookup.a {

    /** The built-in registries only. */
    IRegistryCustom b = new IRegistryCustom() {
    };
}
