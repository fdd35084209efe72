// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a property of block states (e.g. facing).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class IBlockState<T extends Comparable<T>> {

    private final String name;

    protected IBlockState(String name) {
        this.name = name;
    }

    /** The name. */
    public String f() {
        return name;
    }

    /** The possible values. */
    public abstract Collection<T> a();

    /** The name of a value. */
    public abstract String b(T value);

    /** The value of that name, if it is one. */
    public Optional<T> b(String name) {
        for (T value : a()) {
            if (b(value).equals(name))
                return Optional.of(value);
        }

        return Optional.empty();
    }

    public static <T> T getName(Object... args) {
        return null;
    }

    public static <T> T a(Object... args) {
        return null;
    }
}
