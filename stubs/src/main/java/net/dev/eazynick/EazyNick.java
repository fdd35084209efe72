// Stand-in for the EazyNick plug-in (not served here): the plug-in, which keeps the players' nicknames (/nick).
package net.dev.eazynick;

import standin.plugins.NickPlugin;

public class EazyNick extends NickPlugin {

    static EazyNick instance;

    @Override
    public void onEnable() {
        super.onEnable();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static EazyNick getInstance() {
        return instance;
    }
}
