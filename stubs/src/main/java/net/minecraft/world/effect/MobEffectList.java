// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a kind of status effect.
package net.minecraft.world.effect;

public class MobEffectList {

    private final String name;

    public MobEffectList(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
