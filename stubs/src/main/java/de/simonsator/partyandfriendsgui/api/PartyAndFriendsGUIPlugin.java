// Stand-in for the Party and Friends GUI plug-in (not served here): the plug-in, with the parties of the proxy side
// (/party); it answers the party data requests on the next tick.
package de.simonsator.partyandfriendsgui.api;

import standin.plugins.PartyPlugin;

public class PartyAndFriendsGUIPlugin extends PartyPlugin {

    private static PartyAndFriendsGUIPlugin instance;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static PartyAndFriendsGUIPlugin getInstance() {
        return instance;
    }
}
