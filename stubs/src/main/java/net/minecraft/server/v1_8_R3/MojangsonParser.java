// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class MojangsonParser {
	/**
	 * Gives null and never throws here, unlike the real parser.
	 */
	public static NBTTagCompound parse(String p0) throws MojangsonParseException { return null; }
}
