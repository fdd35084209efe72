// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public abstract class NBTBase {
	/**
	 * Always 0 here; each of the server's tag types gives its own id.
	 */
	public byte getTypeId() { return 0; }
	public String b_() { return null; }
}
