// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

import java.util.Set;

public class NBTTagCompound extends NBTBase {
	public Set<String> c() { return null; }
	/**
	 * Null here; the real getters give an empty string or array for missing keys.
	 */
	public String getString(String p0) { return null; }
	public byte getByte(String p0) { return 0; }
	public short getShort(String p0) { return 0; }
	public int getInt(String p0) { return 0; }
	public long getLong(String p0) { return 0; }
	public float getFloat(String p0) { return 0; }
	public double getDouble(String p0) { return 0; }
	public byte[] getByteArray(String p0) { return null; }
	public int[] getIntArray(String p0) { return null; }
	public NBTBase get(String p0) { return null; }
	public NBTBase set(String p0, NBTBase p1) { return null; }
	public void remove(String p0) {}
	public boolean isEmpty() { return false; }
	public NBTTagCompound a(NBTTagCompound p0) { return null; }
}
