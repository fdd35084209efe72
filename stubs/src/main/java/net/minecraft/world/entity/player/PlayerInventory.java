// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): PlayerInventory.
package net.minecraft.world.entity.player;

public class PlayerInventory {
}
