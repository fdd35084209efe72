// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ItemStackComponentizationFix.
package net.minecraft.util.datafix.fixes;

public class ItemStackComponentizationFix {
}
