// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

public class NBTTagLong extends NBTBase {
	public NBTTagLong(long p0) {}
	public long c() { return 0; }
}
