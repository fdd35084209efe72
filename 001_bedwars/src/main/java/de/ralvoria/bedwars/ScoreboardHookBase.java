package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public abstract class ScoreboardHookBase extends PluginHookBase {

    public abstract void hideScoreboard(Player player);
    public abstract void showScoreboard(Player player);

    /**
     * Sets the player's HOOK_SCOREBOARD_ENABLED mark (his board of the other plug-in was on and is to come back),
     * which isScoreboardHookEnabled reads.
     */
    protected void disableScoreboardHook(Player player) {
        ServiceRegistry.playerMetadata.addMarker(player, PlayerAction.ViewType.HOOK_SCOREBOARD_ENABLED);
    }

    protected boolean isScoreboardHookEnabled(Player player){
        return ServiceRegistry.playerMetadata.hasMarker(player, PlayerAction.ViewType.HOOK_SCOREBOARD_ENABLED);
    }
}
