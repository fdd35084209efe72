// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory.meta;

import org.bukkit.entity.EntityType;

public interface SpawnEggMeta extends ItemMeta {

    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);

    @Override
    SpawnEggMeta clone();
}
