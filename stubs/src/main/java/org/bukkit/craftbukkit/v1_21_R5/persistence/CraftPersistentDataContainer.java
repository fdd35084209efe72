// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): persistent data as CraftBukkit 1.21.6-1.21.8 keeps it (with its raw NBT values).
package org.bukkit.craftbukkit.v1_21_R5.persistence;

import java.util.Map;

import standin.server.world.StandInPersistentDataContainer;

public class CraftPersistentDataContainer extends StandInPersistentDataContainer {

    public CraftPersistentDataContainer() {
        super();
    }

    /** The raw values by key (Minecraft tags where the internals put them). */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map getRaw() {
        return super.getRaw();
    }
}
