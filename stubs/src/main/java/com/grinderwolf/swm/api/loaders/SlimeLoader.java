// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.api.loaders;

import java.io.IOException;

/**
 * Omits listWorlds, which the plug-in's loader declares.
 */
public interface SlimeLoader {

    byte[] loadWorld(String worldName, boolean readOnly) throws IOException;

    boolean worldExists(String worldName);

    void saveWorld(String worldName, byte[] serializedWorld, boolean lock);

    void unlockWorld(String worldName) throws IOException;

    boolean isWorldLocked(String worldName);

    void deleteWorld(String worldName) throws IOException;
}
