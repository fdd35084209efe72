// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

public class NBTTagList extends NBTBase {
	/**
	 * Always 0 here, and add stores nothing.
	 */
	public int size() { return 0; }
	public NBTBase get(int p0) { return null; }
	public boolean add(NBTBase p0) { return false; }
}
