// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class MojangsonParser {
	/**
	 * Null and never throws here; the server throws on malformed text.
	 */
	public static NBTTagCompound parse(String p0) throws CommandSyntaxException { return null; }
}
