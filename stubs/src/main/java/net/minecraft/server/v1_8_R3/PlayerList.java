// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public abstract class PlayerList {
	public void moveToWorld(EntityPlayer p0, int p1, boolean p2, org.bukkit.Location p3, boolean p4) {}
}
