// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

import java.util.UUID;

/**
 * Operation, amount and id are all null or 0 here.
 */
public class AttributeModifier {
	public AttributeModifier.Operation getOperation() { return null; }
	public double getAmount() { return 0; }
	public UUID getUniqueId() { return null; }
	public enum Operation {
		ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;
	}
}
