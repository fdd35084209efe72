// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public abstract class EntityLiving extends Entity {
	public CombatTracker combatTracker;
	public void receive(Entity p0, int p1) {}
	public AttributeInstance getAttributeInstance(AttributeBase p0) { return null; }
	public AttributeMapBase getAttributeMap() { return null; }
	/**
	 * Always false here; the real check reports active effects.
	 */
	public boolean hasEffect(MobEffectList p0) { return false; }
	public boolean k_() { return false; }
	public ItemStack bA() { return null; }
}
