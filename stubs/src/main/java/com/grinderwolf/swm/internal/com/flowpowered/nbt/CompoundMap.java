// Stand-in for the relocated flow-nbt classes that the SlimeWorldManager plug-in carries inside it (not served here).
package com.grinderwolf.swm.internal.com.flowpowered.nbt;

import java.util.LinkedHashMap;
import java.util.List;

/** Tags by name, in the order they were put. */
public class CompoundMap extends LinkedHashMap<String, Tag<?>> {

    public CompoundMap() {
    }

    public CompoundMap(List<Tag<?>> tags) {
        for (Tag<?> tag : tags)
            put(tag.getName(), tag);
    }
}
