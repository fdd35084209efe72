/*
 * Hides and restores the scoreboard of the TAB plugin for a player through the TAB API. Hiding
 * acts only on a visible board, and showing turns a hidden board back on only when the player's
 * hook mark is set. Enable and disable do nothing.
 */
package de.ralvoria.bedwars;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.scoreboard.ScoreboardManager;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class TabScoreboardHook extends ScoreboardHookBase {

    @Override
    public HookType getType(){
        return HookType.TAB;
    }

    @Override
    public void enable(Plugin plugin){
    }

    @Override
    public void onDisable(){
    }

    @Override
    public void hideScoreboard(Player player){
        final ScoreboardManager sm = getScoreboardManager();

        // Without a TAB scoreboard manager, both hide and show do nothing.
        if(sm == null)
            return;

        final TabPlayer tabPlayer = getTabPlayer(player);

        if (!sm.hasScoreboardVisible(tabPlayer))
            return;

        // Runs only when the scoreboard is visible. The hook mark is set before the scoreboard
        // is toggled off.
        disableScoreboardHook(player);
        sm.toggleScoreboard(tabPlayer, false);
    }

    @Override
    public void showScoreboard(Player player){
        final ScoreboardManager sm = getScoreboardManager();

        if (sm == null)
            return;

        final TabPlayer tabPlayer = getTabPlayer(player);
        final boolean hookEnabled = isScoreboardHookEnabled(player);

        // A board that is already visible is left alone, and the mark is read here but never
        // cleared.
        if (sm.hasScoreboardVisible(tabPlayer))
            return;
        else if (hookEnabled)
            sm.toggleScoreboard(tabPlayer, true);
    }

    private TabPlayer getTabPlayer(Player player) {
        return TabAPI.getInstance().getPlayer(player.getUniqueId());
    }

    private static ScoreboardManager getScoreboardManager() {
        return TabAPI.getInstance().getScoreboardManager();
    }
}
