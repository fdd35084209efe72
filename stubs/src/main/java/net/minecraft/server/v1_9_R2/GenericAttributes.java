// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public class GenericAttributes {
	/**
	 * Null in this stub; on the real server each constant is a shared attribute object.
	 */
	public static final AttributeBase ATTACK_DAMAGE = null;
	public static final AttributeBase FOLLOW_RANGE = null;
	public static final AttributeBase MOVEMENT_SPEED = null;
}
