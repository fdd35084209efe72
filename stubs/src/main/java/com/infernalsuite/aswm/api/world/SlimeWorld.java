// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
package com.infernalsuite.aswm.api.world;

import com.infernalsuite.aswm.api.loaders.SlimeLoader;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

public interface SlimeWorld {

    String getName();

    SlimeLoader getLoader();

    SlimePropertyMap getPropertyMap();
}
