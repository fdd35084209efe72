// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

/**
 * No constants here, unlike the server's colour and style enum.
 */
public enum EnumChatFormat {
	;
}
