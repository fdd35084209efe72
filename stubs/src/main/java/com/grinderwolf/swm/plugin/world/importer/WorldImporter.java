// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.plugin.world.importer;

import com.grinderwolf.swm.api.world.SlimeWorld;

import java.io.File;

public final class WorldImporter {

    private WorldImporter() {
    }

    /**
     * Always null here; SlimeWorldManager reads the vanilla world or throws.
     */
    public static SlimeWorld readFromDirectory(File worldDir) {
        return null;
    }
}
