// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

public enum EnumChatFormat {
	/**
	 * No constants here; the server enum lists chat colours and styles.
	 */
	;
}
