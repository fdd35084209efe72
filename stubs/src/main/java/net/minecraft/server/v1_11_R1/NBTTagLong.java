// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public class NBTTagLong extends NBTBase {
	public NBTTagLong(long p0) {}
	public long d() { return 0; }
}
