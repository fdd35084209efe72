// Stand-in for the Minecraft 1.12.2 server internals (net.minecraft.server.v1_12_R1), compile-only.
package net.minecraft.server.v1_12_R1;

public class GenericAttributes {
	/**
	 * All three are null here, unlike the real registered attributes.
	 */
	public static final AttributeBase ATTACK_DAMAGE = null;
	public static final AttributeBase FOLLOW_RANGE = null;
	public static final AttributeBase MOVEMENT_SPEED = null;
}
