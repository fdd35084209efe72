// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.plugin.config;

public interface MainConfig {

    boolean isAsyncWorldGenerate();
}
