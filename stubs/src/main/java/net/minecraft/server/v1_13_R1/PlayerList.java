// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public abstract class PlayerList {
	public EntityPlayer moveToWorld(EntityPlayer p0, DimensionManager p1, boolean p2, org.bukkit.Location p3, boolean p4) { return null; }
}
