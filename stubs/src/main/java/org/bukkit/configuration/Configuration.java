// Stand-in for the Bukkit API (no registry here serves it): the root section, with defaults.
package org.bukkit.configuration;

import java.util.Map;

public interface Configuration extends ConfigurationSection {

    void addDefaults(Map<String, Object> defaults);

    void addDefaults(Configuration defaults);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
