// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

public abstract class EntityLiving extends Entity {
	public CombatTracker combatTracker;
	public void receive(Entity p0, int p1) {}
	public AttributeInstance getAttributeInstance(AttributeBase p0) { return null; }
	public AttributeMapBase getAttributeMap() { return null; }
	/**
	 * Always false here; the real check reports active effects.
	 */
	public boolean hasEffect(MobEffectList p0) { return false; }
	public ItemStack getItemInMainHand() { return null; }
	public boolean n_() { return false; }
}
