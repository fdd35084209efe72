// Stand-in for the Party and Friends Extended plug-in (not served here): the plug-in, which keeps the parties
// (/party).
package de.simonsator.partyandfriends.api;

import standin.plugins.PartyPlugin;

public class PartyAndFriendsPlugin extends PartyPlugin {

    private static PartyAndFriendsPlugin instance;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static PartyAndFriendsPlugin getInstance() {
        return instance;
    }
}
