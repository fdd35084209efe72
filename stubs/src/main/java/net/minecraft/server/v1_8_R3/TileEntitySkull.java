// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

import com.mojang.authlib.GameProfile;

public class TileEntitySkull extends TileEntity {
	public GameProfile getGameProfile() { return null; }
}
