// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.scoreboard;

import java.util.Set;

import org.bukkit.ChatColor;

public interface Team {

    String getName();

    String getDisplayName();

    void setDisplayName(String displayName);

    String getPrefix();

    void setPrefix(String prefix);

    String getSuffix();

    void setSuffix(String suffix);

    ChatColor getColor();

    void setColor(ChatColor color);

    boolean allowFriendlyFire();

    void setAllowFriendlyFire(boolean enabled);

    boolean canSeeFriendlyInvisibles();

    void setCanSeeFriendlyInvisibles(boolean enabled);

    Set<String> getEntries();

    int getSize();

    Scoreboard getScoreboard();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    void unregister();

    boolean hasEntry(String entry);
}
