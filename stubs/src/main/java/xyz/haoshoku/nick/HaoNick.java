// Stand-in for HaoNick's NickAPI plug-in (not served here): the plug-in, which keeps the players' nicknames (/nick).
package xyz.haoshoku.nick;

import standin.plugins.NickPlugin;

public class HaoNick extends NickPlugin {

    static HaoNick instance;

    @Override
    public void onEnable() {
        super.onEnable();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static HaoNick getInstance() {
        return instance;
    }
}
