// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public interface CompassMeta extends ItemMeta {

    boolean hasLodestone();

    Location getLodestone();

    void setLodestone(Location lodestone);

    boolean isLodestoneTracked();

    void setLodestoneTracked(boolean tracked);

    @Override
    CompassMeta clone();
}
