// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.scoreboard;

public enum DisplaySlot {

    BELOW_NAME, PLAYER_LIST, SIDEBAR;
}
