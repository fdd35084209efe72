// Stand-in for the TAB plug-in's API (not served here).
package me.neznamy.tab.api.scoreboard;

import me.neznamy.tab.api.TabPlayer;

public interface ScoreboardManager {

    boolean hasScoreboardVisible(TabPlayer player);

    void toggleScoreboard(TabPlayer player, boolean sendToggleMessage);
}
