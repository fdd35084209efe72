// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the goal that keeps a tamed animal sitting.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.EntityTameableAnimal;

public class PathfinderGoalSit extends PathfinderGoal {

    private final EntityTameableAnimal mob;

    public PathfinderGoalSit(EntityTameableAnimal mob) {
        this.mob = mob;
    }

    @Override
    public boolean b() {
        // The server also checks the sit order.
        return mob != null;
    }

    public boolean a() {
        return false;
    }
}
