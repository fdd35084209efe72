// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
package com.infernalsuite.aswm.api;

import com.infernalsuite.aswm.api.loaders.SlimeLoader;
import com.infernalsuite.aswm.api.world.SlimeWorld;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

import java.io.File;

public interface SlimePlugin {

    SlimeWorld getWorld(String worldName);

    SlimeWorld loadWorld(SlimeLoader loader, String worldName, boolean readOnly, SlimePropertyMap propertyMap);

    SlimeWorld loadWorld(SlimeWorld world);

    SlimeWorld importVanillaWorld(File worldDir, String worldName, SlimeLoader loader);
}
