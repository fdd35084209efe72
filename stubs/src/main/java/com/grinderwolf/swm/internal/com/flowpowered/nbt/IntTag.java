// Stand-in for the relocated flow-nbt classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.com.flowpowered.nbt;

public class IntTag extends Tag<Integer> {

    private final Integer value;

    public IntTag(String name, int value) {
        super(name);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
