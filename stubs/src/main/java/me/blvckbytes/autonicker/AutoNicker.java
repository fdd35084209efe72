// Stand-in for the AutoNicker plug-in (not served here): the plug-in, which keeps the players' nicknames (/nick).
package me.blvckbytes.autonicker;

import standin.plugins.NickPlugin;

public class AutoNicker extends NickPlugin {

    static AutoNicker instance;

    @Override
    public void onEnable() {
        super.onEnable();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static AutoNicker getInstance() {
        return instance;
    }
}
