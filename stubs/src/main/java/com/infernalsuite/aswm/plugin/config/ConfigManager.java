// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
package com.infernalsuite.aswm.plugin.config;

public final class ConfigManager {

    private ConfigManager() {
    }

    /**
     * Null here; the plug-in returns its loaded worlds config.
     */
    public static WorldsConfig getWorldConfig() {
        return null;
    }
}
