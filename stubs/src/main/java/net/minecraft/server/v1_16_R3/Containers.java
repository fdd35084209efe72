// Stand-in for the Minecraft 1.16.5 server internals (net.minecraft.server.v1_16_R3), compile-only.
package net.minecraft.server.v1_16_R3;

public class Containers <T extends Container> {
	public static final Containers<ContainerAnvil> ANVIL = null;
}
