// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
package com.infernalsuite.aswm.plugin.config;

import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

public interface WorldData {

    SlimePropertyMap toPropertyMap();
}
