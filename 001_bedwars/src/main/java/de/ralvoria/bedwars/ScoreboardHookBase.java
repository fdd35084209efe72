package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public abstract class ScoreboardHookBase extends PluginHookBase {

    public abstract void hideScoreboard(Player player);
    public abstract void showScoreboard(Player player);

    /**
     * Removes the player's HOOK_SCOREBOARD_ENABLED mark, which isScoreboardHookEnabled reads.
     */
    protected void disableScoreboardHook(Player player) {
        ServiceRegistry.serverRegistry.removeMarker(player, PlayerAction.ViewType.HOOK_SCOREBOARD_ENABLED);
    }

    protected boolean isScoreboardHookEnabled(Player player){
        return ServiceRegistry.serverRegistry.hasMarker(player, PlayerAction.ViewType.HOOK_SCOREBOARD_ENABLED);
    }
}
