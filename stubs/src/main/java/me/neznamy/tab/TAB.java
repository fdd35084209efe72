// Stand-in for the TAB plug-in (not served here): the plug-in, which shows each online player its scoreboard until
// it is toggled off (and on again), and tells the console of each toggle.
package me.neznamy.tab;

import standin.plugins.BoardPlugin;

public class TAB extends BoardPlugin {

    private static TAB instance;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static TAB getInstance() {
        return instance;
    }

    @Override
    protected String boardName() {
        return "[TAB] Scoreboard";
    }
}
