// Stand-in for the FeatherBoard plug-in's API (not served here).
package be.maximvdw.featherboard.api;

import be.maximvdw.featherboard.FeatherBoard;

import org.bukkit.entity.Player;

public final class FeatherBoardAPI {

    private FeatherBoardAPI() {
    }

    /** Whether the player's board is shown. */
    public static boolean isToggled(Player player) {
        return FeatherBoard.getInstance().isShown(player.getUniqueId());
    }

    /** Shows the board if it is hidden, else hides it; unless silent, the player is told. */
    public static void toggle(Player player, boolean silent) {
        final boolean shown = FeatherBoard.getInstance().toggle(player.getUniqueId());
        if (!silent)
            player.sendMessage(shown ? "Board toggled on" : "Board toggled off");
    }
}
