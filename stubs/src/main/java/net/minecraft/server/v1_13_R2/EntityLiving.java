// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

/**
 * getItemInMainHand returns null here, unlike the real method.
 */
public abstract class EntityLiving extends Entity {
	public CombatTracker combatTracker;
	public void receive(Entity p0, int p1) {}
	public AttributeInstance getAttributeInstance(AttributeBase p0) { return null; }
	public AttributeMapBase getAttributeMap() { return null; }
	public boolean hasEffect(MobEffectList p0) { return false; }
	public ItemStack getItemInMainHand() { return null; }
	public boolean z_() { return false; }
}
