// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

import java.util.Set;

public class NBTTagCompound extends NBTBase {
	public void setInt(String p0, int p1) {}
	public int e() { return 0; }
	public Set<String> getKeys() { return null; }
	public NBTBase get(String p0) { return null; }
	public NBTBase set(String p0, NBTBase p1) { return null; }
	public void remove(String p0) {}
	/**
	 * Always false here, even for an empty compound.
	 */
	public boolean isEmpty() { return false; }
	public NBTTagCompound a(NBTTagCompound p0) { return null; }
}
