// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

public enum EnumChatFormat {
	/**
	 * Declares no constants, unlike the server's enum.
	 */
	;
}
