// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an animal that can be tamed and sit.
package net.minecraft.world.entity;

import net.minecraft.world.level.World;

public class EntityTameableAnimal extends EntityInsentient {

    public EntityTameableAnimal(EntityTypes<?> type, World level) {
        super(type, level);
    }

    public net.minecraft.world.entity.ai.goal.PathfinderGoalSelector bW;
    public net.minecraft.world.entity.ai.goal.PathfinderGoalSelector bF;
    public net.minecraft.world.entity.ai.goal.PathfinderGoalSelector bN;
    public net.minecraft.world.entity.ai.goal.PathfinderGoalSelector bS;
    public net.minecraft.world.entity.ai.goal.PathfinderGoalSelector bO;
    public net.minecraft.world.entity.ai.goal.PathfinderGoalSelector bT;
}
