// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public abstract class EntityFireball extends Entity {
	public double dirX;
	public double dirY;
	public double dirZ;
}
