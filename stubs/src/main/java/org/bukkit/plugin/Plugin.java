// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
