// Stand-in for the Minecraft 1.16.5 server internals (net.minecraft.server.v1_16_R3), compile-only.
package net.minecraft.server.v1_16_R3;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class MojangsonParser {
	/**
	 * Never parses or throws in this stub; the server builds the compound or throws
	 * CommandSyntaxException.
	 */
	public static NBTTagCompound parse(String p0) throws CommandSyntaxException { return null; }
}
