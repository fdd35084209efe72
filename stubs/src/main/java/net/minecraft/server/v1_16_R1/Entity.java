// Stand-in for the Minecraft 1.16.1 server internals (net.minecraft.server.v1_16_R1), compile-only.
package net.minecraft.server.v1_16_R1;

import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;

/**
 * save and getBukkitEntity return null here, while the real ones return the filled compound and a
 * wrapper.
 */
public abstract class Entity {
	public World world;
	public float fallDistance;
	public boolean velocityChanged;
	public void a_(NBTTagCompound p0) {}
	public NBTTagCompound save(NBTTagCompound p0) { return null; }
	public void load(NBTTagCompound p0) {}
	public void teleportTo(WorldServer p0, BlockPosition p1) {}
	public void setLocation(double p0, double p1, double p2, float p3, float p4) {}
	public void setHeadRotation(float p0) {}
	public void setMot(double p0, double p1, double p2) {}
	public CraftEntity getBukkitEntity() { return null; }
	public DataWatcher getDataWatcher() { return null; }
	public boolean isOnGround() { return false; }
	public boolean isInWater() { return false; }
	public boolean isPassenger() { return false; }
	public boolean isSprinting() { return false; }
}
