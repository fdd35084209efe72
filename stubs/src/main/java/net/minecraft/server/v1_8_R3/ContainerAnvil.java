// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class ContainerAnvil extends Container {
	public ContainerAnvil(PlayerInventory p0, World p1, BlockPosition p2, EntityHuman p3) {}
	public org.bukkit.inventory.InventoryView getBukkitView() { return null; }
}
