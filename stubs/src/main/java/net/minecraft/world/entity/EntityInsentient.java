// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a mob (an entity with goals and pathfinding).
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.goal.PathfinderGoalSelector;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
import net.minecraft.world.level.World;

public class EntityInsentient extends EntityLiving {

    /** The goals. */
    public final PathfinderGoalSelector ch = new PathfinderGoalSelector();
    private final Navigation navigation = new Navigation(this);

    public EntityInsentient(EntityTypes<?> type, World level) {
        super(type, level);
        au().define(new net.minecraft.network.syncher.DataWatcherObject<>(15), (byte) 0); // mob flags
    }

    /** The pathfinding. */
    public NavigationAbstract S() {
        return navigation;
    }

    /**
     * Static, ignores its arguments and always returns null, unlike the game's mob, which returns
     * its own navigation; the lettered methods below behave the same in this stub.
     */
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract getNavigation(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract N(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract D(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract G(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract P(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract L(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract K(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract E(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract J(Object... args) {
        return null;
    }
}
