// Stand-in for the relocated flow-nbt classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.com.flowpowered.nbt;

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
