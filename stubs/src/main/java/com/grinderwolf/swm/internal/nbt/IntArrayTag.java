// Stand-in for the NBT classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.nbt;

public class IntArrayTag extends Tag<int[]> {

    private final int[] value;

    public IntArrayTag(String name, int[] value) {
        super(name);
        this.value = value;
    }

    @Override
    public int[] getValue() {
        return value;
    }
}
