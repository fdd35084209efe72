// Stand-in for the relocated flow-nbt classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.com.flowpowered.nbt;

public class ByteArrayTag extends Tag<byte[]> {

    private final byte[] value;

    public ByteArrayTag(String name, byte[] value) {
        super(name);
        this.value = value;
    }

    @Override
    public byte[] getValue() {
        return value;
    }
}
