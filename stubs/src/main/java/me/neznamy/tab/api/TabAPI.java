// Stand-in for the TAB plug-in's API (not served here).
package me.neznamy.tab.api;

import java.util.UUID;

import me.neznamy.tab.TAB;
import me.neznamy.tab.api.scoreboard.ScoreboardManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class TabAPI {

    private static final TabAPI INSTANCE = new TabAPI();

    /** An online player as TAB knows him. */
    private static final class OnlineTabPlayer implements TabPlayer {
        final UUID uniqueId;

        OnlineTabPlayer(UUID uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    private final ScoreboardManager scoreboardManager = new ScoreboardManager() {
        @Override
        public boolean hasScoreboardVisible(TabPlayer player) {
            return TAB.getInstance().isShown(((OnlineTabPlayer) player).uniqueId);
        }

        @Override
        public void toggleScoreboard(TabPlayer player, boolean sendToggleMessage) {
            final UUID uniqueId = ((OnlineTabPlayer) player).uniqueId;
            final boolean visible = TAB.getInstance().toggle(uniqueId);
            final Player online = Bukkit.getPlayer(uniqueId);
            // The toggle text here is fixed, while TAB takes its toggle messages from its own
            // configuration.
            if (sendToggleMessage && online != null)
                online.sendMessage(visible ? "Scoreboard enabled" : "Scoreboard disabled");
        }
    };

    private TabAPI() {
    }

    public static TabAPI getInstance() {
        return INSTANCE;
    }

    /** The online player of that UUID, or null. */
    public TabPlayer getPlayer(UUID uniqueId) {
        return Bukkit.getPlayer(uniqueId) != null ? new OnlineTabPlayer(uniqueId) : null;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }
}
