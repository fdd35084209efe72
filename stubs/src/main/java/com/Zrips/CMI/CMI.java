// Stand-in for the CMI plug-in's API (not served here).
package com.Zrips.CMI;

import com.Zrips.CMI.Modules.PlayerManager;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class CMI extends JavaPlugin {

    public static CMI getInstance() {
        return null;
    }

    public abstract PlayerManager getPlayerManager();
}
