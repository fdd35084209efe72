// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public abstract class EntityFireball extends Entity {
	public double dirX;
	public double dirY;
	public double dirZ;
}
