// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.plugin.config;

public final class ConfigManager {

    private ConfigManager() {
    }

    /**
     * Both getters give null here, unlike SlimeWorldManager, which returns its loaded config.
     */
    public static WorldsConfig getWorldConfig() {
        return null;
    }

    public static MainConfig getMainConfig() {
        return null;
    }
}
