// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.plugin.config;

import com.grinderwolf.swm.api.world.properties.SlimePropertyMap;

public interface WorldData {

    SlimePropertyMap toPropertyMap();
}
