// Stand-in for the Parties plug-in (not served here): the plug-in, which keeps the parties (/party).
package com.alessiodp.parties.bukkit;

import standin.plugins.PartyPlugin;

public class PartiesPlugin extends PartyPlugin {

    private static PartiesPlugin instance;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static PartiesPlugin getInstance() {
        return instance;
    }
}
