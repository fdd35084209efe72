// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
package com.infernalsuite.aswm.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class SWPlugin extends JavaPlugin {
}
