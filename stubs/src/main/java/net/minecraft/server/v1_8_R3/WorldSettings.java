// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class WorldSettings {
	public enum EnumGamemode {
		;
		public static WorldSettings.EnumGamemode getById(int p0) { return null; }
	}
}
