// Stand-in for the NBT classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.nbt;

public class ByteTag extends Tag<Byte> {

    private final Byte value;

    public ByteTag(String name, byte value) {
        super(name);
        this.value = value;
    }

    @Override
    public Byte getValue() {
        return value;
    }
}
