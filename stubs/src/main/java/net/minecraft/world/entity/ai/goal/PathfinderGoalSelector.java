// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the goals of a mob.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;

public class PathfinderGoalSelector {

    private final Set<PathfinderGoalWrapped> goals = new LinkedHashSet<>();

    /** Adds a goal at that priority. */
    public void a(int priority, PathfinderGoal goal) {
        goals.add(new PathfinderGoalWrapped(priority, goal));
    }

    /** The goals. */
    public Set<PathfinderGoalWrapped> b() {
        return goals;
    }
}
