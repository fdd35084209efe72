// Stand-in for the relocated flow-nbt classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.com.flowpowered.nbt;

public class StringTag extends Tag<String> {

    private final String value;

    public StringTag(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
