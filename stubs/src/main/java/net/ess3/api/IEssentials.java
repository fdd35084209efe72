// Stand-in for the EssentialsX plug-in's API (not served here).
package net.ess3.api;

import org.bukkit.plugin.Plugin;

public interface IEssentials extends Plugin {

    ISettings getSettings();
}
