// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

import org.bukkit.craftbukkit.v1_11_R1.entity.CraftEntity;

public abstract class Entity {
	public World world;
	public float fallDistance;
	public boolean velocityChanged;
	public void setLocation(double p0, double p1, double p2, float p3, float p4) {}
	public boolean onGround;
	public double motX;
	public double motY;
	public double motZ;
	public float width;
	public float length;
	public void teleportTo(org.bukkit.Location p0, boolean p1) {}
	public void f(NBTTagCompound p0) {}
	public void e(NBTTagCompound p0) {}
	public void c(NBTTagCompound p0) {}
	/**
	 * Null in this stub; in CraftBukkit the real entity returns its Bukkit wrapper.
	 */
	public CraftEntity getBukkitEntity() { return null; }
	public DataWatcher getDataWatcher() { return null; }
	public boolean isInWater() { return false; }
	public boolean isPassenger() { return false; }
	public boolean isSprinting() { return false; }
}
