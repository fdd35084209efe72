// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
package com.infernalsuite.aswm.api;

import com.infernalsuite.aswm.api.loaders.SlimeLoader;
import com.infernalsuite.aswm.api.world.SlimeWorld;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

import java.io.File;

public interface AdvancedSlimePaperAPI {

    static AdvancedSlimePaperAPI instance() {
        return null;
    }

    SlimeWorld getLoadedWorld(String worldName);

    SlimeWorld readWorld(SlimeLoader loader, String worldName, boolean readOnly, SlimePropertyMap propertyMap);

    SlimeWorld readVanillaWorld(File worldDir, String worldName, SlimeLoader loader);

    SlimeWorld loadWorld(SlimeWorld world, boolean callWorldLoadEvent);
}
