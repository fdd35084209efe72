// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public class ContainerAnvil extends Container {
	public ContainerAnvil(PlayerInventory p0, World p1, BlockPosition p2, EntityHuman p3) {}
	public org.bukkit.inventory.InventoryView getBukkitView() { return null; }
}
