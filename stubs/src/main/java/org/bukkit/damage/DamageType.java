// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.damage;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface DamageType extends Keyed {

    DamageType GENERIC = () -> NamespacedKey.minecraft("generic");
    DamageType PLAYER_ATTACK = () -> NamespacedKey.minecraft("player_attack");
    DamageType OUT_OF_WORLD = () -> NamespacedKey.minecraft("out_of_world");
    /**
     * Only four types exist here; Bukkit defines many more.
     */
    DamageType FALL = () -> NamespacedKey.minecraft("fall");
}
