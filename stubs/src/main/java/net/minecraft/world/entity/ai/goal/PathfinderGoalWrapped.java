// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a goal with its priority.
package net.minecraft.world.entity.ai.goal;

public class PathfinderGoalWrapped extends PathfinderGoal {

    private final int priority;
    private final PathfinderGoal goal;

    public PathfinderGoalWrapped(int priority, PathfinderGoal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    @Override
    public boolean b() {
        return goal.b();
    }

    /** The priority. */
    public int i() {
        return priority;
    }

    /** The goal. */
    public PathfinderGoal k() {
        return goal;
    }

    public static <T> T j(Object... args) {
        return null;
    }
    public static <T> T h(Object... args) {
        return null;
    }
}
