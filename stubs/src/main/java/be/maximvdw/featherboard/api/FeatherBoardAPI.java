// Stand-in for the FeatherBoard plug-in's API (not served here).
package be.maximvdw.featherboard.api;

import org.bukkit.entity.Player;

public final class FeatherBoardAPI {

    private FeatherBoardAPI() {
    }

    public static boolean isToggled(Player player) {
        return false;
    }

    public static void toggle(Player player, boolean silent) {
    }
}
