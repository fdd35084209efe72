// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

import com.google.common.collect.Multimap;

/**
 * Unlike the real item stack, save writes nothing and returns null instead of the filled compound.
 */
public class ItemStack {
	public static ItemStack createStack(NBTTagCompound p0) { return null; }
	public NBTTagCompound save(NBTTagCompound p0) { return null; }
	public NBTTagCompound getTag() { return null; }
	public void setTag(NBTTagCompound p0) {}
	public Multimap<String, AttributeModifier> a(EnumItemSlot p0) { return null; }
}
