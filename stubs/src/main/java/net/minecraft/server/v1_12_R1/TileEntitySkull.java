// Stand-in for the Minecraft 1.12.2 server internals (net.minecraft.server.v1_12_R1), compile-only.
package net.minecraft.server.v1_12_R1;

import com.mojang.authlib.GameProfile;

public class TileEntitySkull extends TileEntity {
	public GameProfile getGameProfile() { return null; }
}
