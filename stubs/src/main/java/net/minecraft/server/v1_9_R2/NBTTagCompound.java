// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

import java.util.Set;

/**
 * Stores no keys in this stub: get gives null and isEmpty is always false, unlike the real
 * compound.
 */
public class NBTTagCompound extends NBTBase {
	public void setInt(String p0, int p1) {}
	public Set<String> c() { return null; }
	public String getString(String p0) { return null; }
	public void setString(String p0, String p1) {}
	public NBTBase get(String p0) { return null; }
	public NBTBase set(String p0, NBTBase p1) { return null; }
	public void remove(String p0) {}
	public boolean isEmpty() { return false; }
	public NBTTagCompound a(NBTTagCompound p0) { return null; }
}
