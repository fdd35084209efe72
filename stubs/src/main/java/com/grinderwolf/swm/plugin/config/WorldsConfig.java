// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.plugin.config;

import java.util.Map;

public interface WorldsConfig {

    Map<String, WorldData> getWorlds();
}
