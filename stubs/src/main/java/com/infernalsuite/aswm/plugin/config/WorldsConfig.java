// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
package com.infernalsuite.aswm.plugin.config;

import java.util.Map;

public interface WorldsConfig {

    Map<String, WorldData> getWorlds();
}
