// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the status effects.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {

    /** Blindness. */
    public static final Holder<MobEffectList> o = Holder.a(new MobEffectList("blindness"));

    public static Holder<MobEffectList> o_2 = o;
}
