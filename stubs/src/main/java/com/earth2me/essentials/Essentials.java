// Stand-in for the EssentialsX plug-in (not served here): the plug-in and its settings, read from its config.yml.
package com.earth2me.essentials;

import net.ess3.api.IEssentials;
import net.ess3.api.ISettings;

import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin implements IEssentials {

    /** Each setting is read from config.yml when asked. */
    private final ISettings settings = () -> getConfig().getLong("teleport-invulnerability", 0);

    @Override
    public void onEnable() {
        saveDefaultConfig();
    }

    @Override
    public ISettings getSettings() {
        return settings;
    }
}
