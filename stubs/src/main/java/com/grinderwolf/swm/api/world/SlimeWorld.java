// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.api.world;

import com.grinderwolf.swm.api.loaders.SlimeLoader;
import com.grinderwolf.swm.api.world.properties.SlimePropertyMap;

public interface SlimeWorld {

    String getName();

    SlimeLoader getLoader();

    SlimePropertyMap getPropertyMap();

    boolean isLocked();
}
