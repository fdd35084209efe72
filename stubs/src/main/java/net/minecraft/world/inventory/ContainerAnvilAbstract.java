// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): ContainerAnvilAbstract.
package net.minecraft.world.inventory;

public class ContainerAnvilAbstract {
}
