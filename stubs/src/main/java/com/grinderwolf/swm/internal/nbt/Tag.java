// Stand-in for the NBT classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.nbt;

public abstract class Tag<T> {

    private final String name;

    protected Tag(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public abstract T getValue();
}
