// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

public class NBTTagList extends NBTBase {
	public int size() { return 0; }
	public NBTBase get(int p0) { return null; }
	public boolean add(NBTBase p0) { return false; }
}
