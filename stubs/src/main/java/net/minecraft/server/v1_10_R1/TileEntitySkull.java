// Stand-in for the Minecraft 1.10.2 server internals (net.minecraft.server.v1_10_R1), compile-only.
package net.minecraft.server.v1_10_R1;

import com.mojang.authlib.GameProfile;

public class TileEntitySkull extends TileEntity {
	public GameProfile getGameProfile() { return null; }
}
