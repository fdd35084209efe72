// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class PlayerAbilities {
	public void a(NBTTagCompound p0) {}
	public void b(NBTTagCompound p0) {}
}
