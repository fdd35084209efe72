// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {

    @Deprecated
    Objective registerNewObjective(String name, String criteria);

    Objective registerNewObjective(String name, String criteria, String displayName);

    Objective getObjective(String name);

    Objective getObjective(DisplaySlot slot);

    Set<Objective> getObjectives();

    Set<Score> getScores(String entry);

    void resetScores(String entry);

    Team getEntryTeam(String entry);

    Team getTeam(String teamName);

    Set<Team> getTeams();

    Team registerNewTeam(String name);

    Set<String> getEntries();

    void clearSlot(DisplaySlot slot);
}
