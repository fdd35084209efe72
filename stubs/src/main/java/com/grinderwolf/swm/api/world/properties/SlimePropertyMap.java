// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.api.world.properties;

import com.grinderwolf.swm.internal.com.flowpowered.nbt.CompoundMap;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.CompoundTag;

/**
 * Lacks the plug-in's getValue and setValue for single properties.
 */
public class SlimePropertyMap {

    private CompoundMap properties;

    public SlimePropertyMap() {
        this(new CompoundMap());
    }

    private SlimePropertyMap(CompoundMap properties) {
        this.properties = properties;
    }

    public CompoundTag toCompound() {
        return new CompoundTag("properties", properties);
    }

    public static SlimePropertyMap fromCompound(CompoundTag compound) {
        return new SlimePropertyMap(compound.getValue());
    }
}
