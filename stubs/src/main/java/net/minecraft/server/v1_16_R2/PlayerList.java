// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

public abstract class PlayerList {
	public EntityPlayer moveToWorld(EntityPlayer p0, WorldServer p1, boolean p2, org.bukkit.Location p3, boolean p4) { return null; }
}
