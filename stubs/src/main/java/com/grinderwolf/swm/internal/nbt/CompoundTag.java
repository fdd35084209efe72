// Stand-in for the NBT classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.nbt;

public class CompoundTag extends Tag<CompoundMap> {

    private final CompoundMap value;

    public CompoundTag(String name, CompoundMap value) {
        super(name);
        this.value = value;
    }

    @Override
    public CompoundMap getValue() {
        return value;
    }
}
