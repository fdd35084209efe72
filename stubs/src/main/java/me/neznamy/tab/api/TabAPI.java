// Stand-in for the TAB plug-in's API (not served here).
package me.neznamy.tab.api;

import me.neznamy.tab.api.scoreboard.ScoreboardManager;

import java.util.UUID;

public abstract class TabAPI {

    public static TabAPI getInstance() {
        return null;
    }

    public abstract TabPlayer getPlayer(UUID uniqueId);

    public abstract ScoreboardManager getScoreboardManager();
}
