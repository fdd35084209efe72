// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

import java.util.List;

public class PlayerChunk {
	public List<EntityPlayer> c;
}
