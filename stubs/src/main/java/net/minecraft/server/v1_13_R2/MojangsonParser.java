// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class MojangsonParser {
	/**
	 * Null and never throws here; the server parses or throws.
	 */
	public static NBTTagCompound parse(String p0) throws CommandSyntaxException { return null; }
}
