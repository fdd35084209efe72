// Stand-in for the Paper API (no registry here serves it): Paper's settings (paper.yml); its presence marks
// the server as Paper.
package com.destroystokyo.paper;

import org.bukkit.configuration.file.YamlConfiguration;

public class PaperConfig {

    public static YamlConfiguration config = new YamlConfiguration();
}
