// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public class NBTTagString extends NBTBase {
	public NBTTagString(String p0) {}
	public String c_() { return null; }
}
