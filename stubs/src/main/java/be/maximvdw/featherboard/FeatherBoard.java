// Stand-in for the FeatherBoard plug-in (not served here): the plug-in, which shows each online player its board
// until it is toggled off (and on again), and tells the console of each toggle.
package be.maximvdw.featherboard;

import standin.plugins.BoardPlugin;

public class FeatherBoard extends BoardPlugin {

    private static FeatherBoard instance;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static FeatherBoard getInstance() {
        return instance;
    }

    @Override
    protected String boardName() {
        return "[FeatherBoard] Board";
    }
}
