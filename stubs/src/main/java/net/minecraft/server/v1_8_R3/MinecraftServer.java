// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public abstract class MinecraftServer {
	/**
	 * Null here; the real call returns the running server.
	 */
	public static MinecraftServer getServer() { return null; }
	public void setMotd(String p0) {}
}
