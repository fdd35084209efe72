// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

public class NBTTagList extends NBTBase {
	/**
	 * Always 0 here, however many tags were added.
	 */
	public int size() { return 0; }
	public NBTBase get(int p0) { return null; }
	public boolean add(NBTBase p0) { return false; }
}
