// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public abstract class Container {
	public int windowId;
	public boolean a(EntityHuman p0) { return false; }
	public void addSlotListener(ICrafting p0) {}
	public void b(EntityHuman p0) {}
}
