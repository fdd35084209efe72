/*
 * Common interface over the two slime library layouts, letting SlimeWorldBackend work the same way
 * whichever one is installed.
 */
package de.ralvoria.bedwars;

import com.infernalsuite.aswm.api.loaders.SlimeLoader;
import com.infernalsuite.aswm.api.world.SlimeWorld;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;

public interface SlimeApi {

    @Nullable
    SlimeWorld getLoadedWorld(String worldName);

    SlimeWorld readWorld(SlimeLoader loader, String worldName, boolean readOnly, SlimePropertyMap propertyMap) throws Exception;

    SlimeWorld readVanillaWorld(File file, String worldName, @Nullable SlimeLoader loader) throws Exception;

    @Nullable
    SlimePropertyMap getPropertyMap(String worldName);

    SlimeWorld reloadWorld(SlimeWorld slimeWorld) throws Exception;

    void unlockIfLocked(SlimeLoader loader, String worldName) throws Exception;
}
