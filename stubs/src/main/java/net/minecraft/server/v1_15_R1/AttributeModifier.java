// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

import java.util.UUID;

public class AttributeModifier {
	public AttributeModifier.Operation getOperation() { return null; }
	public double getAmount() { return 0; }
	public UUID getUniqueId() { return null; }
	public String getName() { return null; }
	public enum Operation {
		ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;
		/**
		 * Zero for all here; the server's ids differ per operation.
		 */
		public int a() { return 0; }
	}
}
