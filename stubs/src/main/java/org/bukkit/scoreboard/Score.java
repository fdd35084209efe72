// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.scoreboard;

public interface Score {

    String getEntry();

    Objective getObjective();

    int getScore();

    void setScore(int score);

    boolean isScoreSet();

    Scoreboard getScoreboard();
}
