// Stand-in for the relocated flow-nbt classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.com.flowpowered.nbt;

public class ShortArrayTag extends Tag<short[]> {

    private final short[] value;

    public ShortArrayTag(String name, short[] value) {
        super(name);
        this.value = value;
    }

    @Override
    public short[] getValue() {
        return value;
    }
}
