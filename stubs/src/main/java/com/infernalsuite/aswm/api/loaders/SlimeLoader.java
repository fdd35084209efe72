// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
package com.infernalsuite.aswm.api.loaders;

import java.io.IOException;

public interface SlimeLoader {

    void saveWorld(String worldName, byte[] serializedWorld) throws IOException;

    boolean isWorldLocked(String worldName);

    void unlockWorld(String worldName);
}
