// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class GenericAttributes {
	/**
	 * All null here, unlike the real attribute constants.
	 */
	public static final AttributeBase ATTACK_DAMAGE = null;
	public static final AttributeBase FOLLOW_RANGE = null;
	public static final AttributeBase MOVEMENT_SPEED = null;
}
