// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

import com.mojang.authlib.GameProfile;

public class TileEntitySkull extends TileEntity {
	public GameProfile gameProfile;
}
