// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public abstract class PropertyManager {
	public java.util.Properties properties;
}
