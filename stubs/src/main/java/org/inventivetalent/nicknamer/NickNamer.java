// Stand-in for the NickNamer plug-in (not served here): the plug-in, which keeps the players' nicknames (/nick).
package org.inventivetalent.nicknamer;

import standin.plugins.NickPlugin;

public class NickNamer extends NickPlugin {

    static NickNamer instance;

    @Override
    public void onEnable() {
        super.onEnable();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static NickNamer getInstance() {
        return instance;
    }
}
