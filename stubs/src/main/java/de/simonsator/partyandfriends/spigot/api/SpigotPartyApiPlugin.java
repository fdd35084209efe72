// Stand-in for the Party and Friends (Spigot) plug-in (not served here): the plug-in, which keeps the parties
// (/party).
package de.simonsator.partyandfriends.spigot.api;

import standin.plugins.PartyPlugin;

public class SpigotPartyApiPlugin extends PartyPlugin {

    private static SpigotPartyApiPlugin instance;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static SpigotPartyApiPlugin getInstance() {
        return instance;
    }
}
