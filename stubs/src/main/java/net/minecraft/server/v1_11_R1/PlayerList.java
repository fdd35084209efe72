// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public abstract class PlayerList {
	public void moveToWorld(EntityPlayer p0, int p1, boolean p2, org.bukkit.Location p3, boolean p4) {}
}
