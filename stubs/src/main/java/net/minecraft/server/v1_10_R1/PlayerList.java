// Stand-in for the Minecraft 1.10.2 server internals (net.minecraft.server.v1_10_R1), compile-only.
package net.minecraft.server.v1_10_R1;

public abstract class PlayerList {
	public void moveToWorld(EntityPlayer p0, int p1, boolean p2, org.bukkit.Location p3, boolean p4) {}
}
