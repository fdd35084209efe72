// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

/**
 * No constants here, unlike the server's colour and style enum.
 */
public enum EnumChatFormat {
	;
}
