// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.nms;

import com.grinderwolf.swm.api.world.SlimeWorld;

public abstract class CraftSlimeWorld implements SlimeWorld {

    public abstract byte[] serialize();
}
