// Stand-in for the relocated flow-nbt classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.com.flowpowered.nbt;

public class LongTag extends Tag<Long> {

    private final Long value;

    public LongTag(String name, long value) {
        super(name);
        this.value = value;
    }

    @Override
    public Long getValue() {
        return value;
    }
}
