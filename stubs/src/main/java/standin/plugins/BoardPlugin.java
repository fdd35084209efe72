// Stand-in for the scoreboard plug-ins (not served here): what they share. The plug-in shows each online player its
// board until it is toggled off (and on again), and tells the console of each toggle.
package standin.plugins;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BoardPlugin extends JavaPlugin {

    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    /** What the console is told a toggle is of, e.g. "[TAB] Scoreboard". */
    protected abstract String boardName();

    public boolean isShown(UUID player) {
        return !hidden.contains(player);
    }

    /** Shows or hides the player's board; returns whether it is shown now. */
    public boolean toggle(UUID player) {
        final boolean shown = hidden.remove(player);
        if (!shown)
            hidden.add(player);
        Bukkit.getConsoleSender().sendMessage(boardName() + " of " + Bukkit.getOfflinePlayer(player).getName() + (shown ? " shown" : " hidden"));
        return shown;
    }
}
