// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager plug-in (not served here): the plug-in class, so
// that it can be loaded; the slime world engine behind its API is not rebuilt.
package com.infernalsuite.aswm.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public class SWPlugin extends JavaPlugin {
}
