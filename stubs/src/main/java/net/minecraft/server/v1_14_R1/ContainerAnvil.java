// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

public class ContainerAnvil extends ContainerAnvilAbstract {
	public ContainerAnvil(int p0, PlayerInventory p1) {}
	public org.bukkit.inventory.InventoryView getBukkitView() { return null; }
}
