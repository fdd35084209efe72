// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public enum EnumChatFormat {
	/**
	 * No constants here, unlike the server's colour and format codes.
	 */
	;
}
