// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

public abstract class Container {
	public int windowId;
	public boolean a(EntityHuman p0) { return false; }
	public void addSlotListener(ICrafting p0) {}
	public void b(EntityHuman p0) {}
}
