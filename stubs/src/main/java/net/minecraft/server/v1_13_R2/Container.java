// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

public abstract class Container {
	public int windowId;
	public void addSlotListener(ICrafting p0) {}
	public boolean canUse(EntityHuman p0) { return false; }
	public void b(EntityHuman p0) {}
}
