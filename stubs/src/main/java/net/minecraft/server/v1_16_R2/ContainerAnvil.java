// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

public class ContainerAnvil extends ContainerAnvilAbstract {
	public ContainerAnvil(int p0, PlayerInventory p1) {}
	public org.bukkit.inventory.InventoryView getBukkitView() { return null; }
}
