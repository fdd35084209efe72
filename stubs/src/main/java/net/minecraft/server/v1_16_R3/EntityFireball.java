// Stand-in for the Minecraft 1.16.5 server internals (net.minecraft.server.v1_16_R3), compile-only.
package net.minecraft.server.v1_16_R3;

public abstract class EntityFireball extends Entity {
	public double dirX;
	public double dirY;
	public double dirZ;
	public void setDirection(double p0, double p1, double p2) {}
}
