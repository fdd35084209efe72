// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

public class NBTTagFloat extends NBTBase {
	public float asFloat() { return 0; }
	public NBTTagFloat(float p0) {}
}
