// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ItemStackComponentizationFix (the members the 1.17-1.21.5 adapters call; plain bodies, compile only).
package net.minecraft.util.datafix.fixes;

public class ItemStackComponentizationFix {
}
