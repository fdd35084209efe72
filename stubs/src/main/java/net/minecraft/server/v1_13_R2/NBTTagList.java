// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

public class NBTTagList extends NBTBase {
	/**
	 * Always 0 here, even after add; the server counts elements.
	 */
	public int size() { return 0; }
	public NBTBase get(int p0) { return null; }
	public boolean add(NBTBase p0) { return false; }
}
