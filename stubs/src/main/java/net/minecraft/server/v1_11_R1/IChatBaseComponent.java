// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public interface IChatBaseComponent {
	/**
	 * Null here, while the server returns the component's plain text.
	 */
	default String toPlainText() { return null; }
	public static class ChatSerializer {
		public static IChatBaseComponent a(String p0) { return null; }
	}
}
