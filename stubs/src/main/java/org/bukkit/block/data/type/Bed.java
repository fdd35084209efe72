// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Bed extends Directional {

    Part getPart();

    void setPart(Part part);

    boolean isOccupied();

    enum Part {
        HEAD, FOOT
    }
}
