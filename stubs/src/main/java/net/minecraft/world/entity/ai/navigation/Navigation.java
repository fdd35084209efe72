// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the ground pathfinding of a mob.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.EntityInsentient;

public class Navigation extends NavigationAbstract {

    public Navigation(EntityInsentient mob) {
        super(mob);
    }

    public static <T> T o(Object... args) {
        return null;
    }
    public static <T> T m(Object... args) {
        return null;
    }
}
