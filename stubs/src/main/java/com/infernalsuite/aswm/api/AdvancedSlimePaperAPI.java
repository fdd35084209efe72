// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here). The slime world engine
// behind it is not rebuilt: no slime world is ever loaded, and reading or loading one is refused.
package com.infernalsuite.aswm.api;

import com.infernalsuite.aswm.api.loaders.SlimeLoader;
import com.infernalsuite.aswm.api.world.SlimeWorld;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

import java.io.File;

public interface AdvancedSlimePaperAPI {

    /**
     * Each call makes a new object here; Advanced Slime Paper returns one shared instance.
     */
    static AdvancedSlimePaperAPI instance() {
        return new AdvancedSlimePaperAPI() {
            @Override
            public SlimeWorld getLoadedWorld(String worldName) {
                return null;
            }

            @Override
            public SlimeWorld readWorld(SlimeLoader loader, String worldName, boolean readOnly, SlimePropertyMap propertyMap) {
                throw new UnsupportedOperationException("The slime world engine is not part of the stand-in");
            }

            @Override
            public SlimeWorld readVanillaWorld(File worldDir, String worldName, SlimeLoader loader) {
                throw new UnsupportedOperationException("The slime world engine is not part of the stand-in");
            }

            @Override
            public SlimeWorld loadWorld(SlimeWorld world, boolean callWorldLoadEvent) {
                throw new UnsupportedOperationException("The slime world engine is not part of the stand-in");
            }
        };
    }

    SlimeWorld getLoadedWorld(String worldName);

    SlimeWorld readWorld(SlimeLoader loader, String worldName, boolean readOnly, SlimePropertyMap propertyMap);

    SlimeWorld readVanillaWorld(File worldDir, String worldName, SlimeLoader loader);

    SlimeWorld loadWorld(SlimeWorld world, boolean callWorldLoadEvent);
}
