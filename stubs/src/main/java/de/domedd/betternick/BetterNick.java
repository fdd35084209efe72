// Stand-in for the BetterNick plug-in (not served here): the plug-in, which keeps the players' nicknames (/nick).
package de.domedd.betternick;

import standin.plugins.NickPlugin;

public class BetterNick extends NickPlugin {

    static BetterNick instance;

    @Override
    public void onEnable() {
        super.onEnable();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static BetterNick getInstance() {
        return instance;
    }
}
