// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a kind of item.
package net.minecraft.world.item;

import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class Item {

    private final MinecraftKey key;

    public Item(MinecraftKey key) {
        this.key = key;
    }

    public MinecraftKey key() {
        return key;
    }

    /** The extra attack damage of this item (none for plain items). */
    public float a(Entity attacker, float damage, DamageSource source) {
        return 0;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
