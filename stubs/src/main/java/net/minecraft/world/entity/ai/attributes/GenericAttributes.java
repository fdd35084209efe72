// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the kinds of attributes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class GenericAttributes {

    /** Attack damage. */
    public static final Holder<AttributeBase> c = Holder.a(new AttributeBase("attack_damage", 2.0));

    public static AttributeBase f;
    public static AttributeBase c_3;
}
