// Stand-in for the NBT classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.nbt;

public class FloatTag extends Tag<Float> {

    private final Float value;

    public FloatTag(String name, float value) {
        super(name);
        this.value = value;
    }

    @Override
    public Float getValue() {
        return value;
    }
}
