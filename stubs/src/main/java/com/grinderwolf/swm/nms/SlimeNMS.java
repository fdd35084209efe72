// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.nms;

import com.grinderwolf.swm.api.world.SlimeWorld;
import org.bukkit.World;

public interface SlimeNMS {

    SlimeWorld getSlimeWorld(World world);
}
