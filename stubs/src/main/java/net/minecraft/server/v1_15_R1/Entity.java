// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;

public abstract class Entity {
	public World world;
	public float fallDistance;
	public boolean velocityChanged;
	public NBTTagCompound save(NBTTagCompound p0) { return null; }
	public void setLocation(double p0, double p1, double p2, float p3, float p4) {}
	public void setHeadRotation(float p0) {}
	public void setMot(double p0, double p1, double p2) {}
	public boolean onGround;
	public void teleportTo(DimensionManager p0, BlockPosition p1) {}
	public void f(NBTTagCompound p0) {}
	public void c(NBTTagCompound p0) {}
	/**
	 * Null here; CraftBukkit returns the entity's Bukkit wrapper, creating it on first call.
	 */
	public CraftEntity getBukkitEntity() { return null; }
	public DataWatcher getDataWatcher() { return null; }
	public boolean isInWater() { return false; }
	public boolean isPassenger() { return false; }
	public boolean isSprinting() { return false; }
}
