// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

import com.google.common.collect.Multimap;

public class ItemStack {
	public static ItemStack createStack(NBTTagCompound p0) { return null; }
	/**
	 * Returns null; the real method returns the filled-in argument.
	 */
	public NBTTagCompound save(NBTTagCompound p0) { return null; }
	public NBTTagCompound getTag() { return null; }
	public void setTag(NBTTagCompound p0) {}
	public Multimap<String, AttributeModifier> B() { return null; }
}
