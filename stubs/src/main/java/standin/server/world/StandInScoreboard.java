// Stand-in server (no Minecraft server can be had here): a scoreboard: objectives with scores per entry, display slots
// and teams, as data; also the manager that makes them, and what a client shows of it (sidebar, names in the tab list).
package standin.server.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.scores.ScoreboardObjective;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class StandInScoreboard implements Scoreboard {

    private final Map<String, StandInObjective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, StandInObjective> slots = new EnumMap<>(DisplaySlot.class);
    private final Map<String, StandInTeam> teams = new LinkedHashMap<>();

    /** Makes the main scoreboard once and new ones on request. */
    public static class Manager implements ScoreboardManager {

        private final StandInScoreboard main = new StandInScoreboard();

        @Override
        public Scoreboard getMainScoreboard() {
            return main;
        }

        @Override
        public Scoreboard getNewScoreboard() {
            return new StandInScoreboard();
        }
    }

    @Override
    public Objective registerNewObjective(String name, String criteria) {
        return registerNewObjective(name, criteria, name);
    }

    @Override
    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name))
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        final StandInObjective objective = new StandInObjective(name, criteria, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public Objective getObjective(DisplaySlot slot) {
        return slots.get(slot);
    }

    @Override
    public Set<Objective> getObjectives() {
        return new LinkedHashSet<>(objectives.values());
    }

    @Override
    public Set<Score> getScores(String entry) {
        final Set<Score> scores = new LinkedHashSet<>();
        for (StandInObjective objective : objectives.values())
            if (objective.scores.containsKey(entry))
                scores.add(objective.getScore(entry));
        return scores;
    }

    @Override
    public void resetScores(String entry) {
        for (StandInObjective objective : objectives.values())
            objective.scores.remove(entry);
    }

    @Override
    public Team getEntryTeam(String entry) {
        for (StandInTeam team : teams.values())
            if (team.entries.contains(entry))
                return team;
        return null;
    }

    @Override
    public Team getTeam(String teamName) {
        return teams.get(teamName);
    }

    @Override
    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name))
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        final StandInTeam team = new StandInTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public Set<String> getEntries() {
        final Set<String> entries = new LinkedHashSet<>();
        for (StandInObjective objective : objectives.values())
            entries.addAll(objective.scores.keySet());
        return entries;
    }

    @Override
    public void clearSlot(DisplaySlot slot) {
        final StandInObjective objective = slots.remove(slot);
        if (objective != null)
            objective.slot = null;
    }

    /**
     * The sidebar as a client shows it: its title, then its lines from the highest score down (an entry of a team
     * between the team's prefix and suffix); empty without one.
     */
    public List<String> sidebar() {
        final List<String> shown = new ArrayList<>();
        final StandInObjective objective = slots.get(DisplaySlot.SIDEBAR);
        if (objective == null)
            return shown;
        shown.add(objective.displayName);
        final List<Map.Entry<String, Integer>> lines = new ArrayList<>(objective.scores.entrySet());
        lines.sort((a, b) -> b.getValue() - a.getValue());
        for (Map.Entry<String, Integer> line : lines)
            shown.add(teamed(line.getKey()));
        return shown;
    }

    /**
     * The player's name in the tab list of a client that shows this scoreboard: a name set for the list, else the name
     * in its team's color, prefix and suffix.
     */
    public String listName(Player player) {
        return player.getPlayerListName().equals(player.getName()) ? teamed(player.getName()) : player.getPlayerListName();
    }

    private String teamed(String entry) {
        final Team team = getEntryTeam(entry);
        return team == null ? entry : team.getPrefix() + (team.getColor() != ChatColor.RESET ? team.getColor() : "") + entry + team.getSuffix();
    }

    private final class StandInObjective implements Objective {

        private final String name;
        private final String criteria;
        private String displayName;
        private DisplaySlot slot;
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private boolean registered = true;
        /** The Minecraft objective behind this one (as CraftBukkit 1.21.6-1.21.8 keeps it). */
        private final ScoreboardObjective objective;

        StandInObjective(String name, String criteria, String displayName) {
            this.name = name;
            this.criteria = criteria;
            this.displayName = displayName;
            this.objective = new ScoreboardObjective(name);
        }

        private void check() {
            if (!registered)
                throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String displayName) {
            check();
            this.displayName = displayName;
        }

        @Override
        public String getCriteria() {
            return criteria;
        }

        /**
         * Always true here, while the server answers false for read-only criteria such as health,
         * whose scores a plugin cannot set.
         */
        @Override
        public boolean isModifiable() {
            return true;
        }

        @Override
        public Scoreboard getScoreboard() {
            return registered ? StandInScoreboard.this : null;
        }

        @Override
        public void unregister() {
            check();
            registered = false;
            objectives.remove(name);
            if (slot != null)
                slots.remove(slot);
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            check();
            if (this.slot != null)
                slots.remove(this.slot);
            this.slot = slot;
            if (slot != null) {
                final StandInObjective old = slots.put(slot, this);
                if (old != null && old != this)
                    old.slot = null;
            }
        }

        @Override
        public DisplaySlot getDisplaySlot() {
            return slot;
        }

        @Override
        public Score getScore(String entry) {
            check();
            // Only getScore itself checks registration; unlike the server, which throws
            // IllegalStateException from a score of an unregistered objective, these scores keep
            // reading and writing the map afterwards.
            return new Score() {
                @Override
                public String getEntry() {
                    return entry;
                }

                @Override
                public Objective getObjective() {
                    return StandInObjective.this;
                }

                @Override
                public int getScore() {
                    return scores.getOrDefault(entry, 0);
                }

                @Override
                public void setScore(int score) {
                    scores.put(entry, score);
                }

                @Override
                public boolean isScoreSet() {
                    return scores.containsKey(entry);
                }

                @Override
                public Scoreboard getScoreboard() {
                    return StandInScoreboard.this;
                }
            };
        }
    }

    private final class StandInTeam implements Team {

        private final String name;
        private String displayName, prefix = "", suffix = "";
        private ChatColor color = ChatColor.RESET;
        private boolean friendlyFire = true, seeInvisibles;
        private final Set<String> entries = new LinkedHashSet<>();

        StandInTeam(String name) {
            this.name = name;
            this.displayName = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public void setPrefix(String prefix) {
            // A null prefix becomes empty here; the server refuses it with an
            // IllegalArgumentException.
            this.prefix = prefix == null ? "" : prefix;
        }

        @Override
        public String getSuffix() {
            return suffix;
        }

        @Override
        public void setSuffix(String suffix) {
            // Null becomes empty, as with the prefix, where the server throws instead.
            this.suffix = suffix == null ? "" : suffix;
        }

        @Override
        public ChatColor getColor() {
            return color;
        }

        @Override
        public void setColor(ChatColor color) {
            this.color = color;
        }

        @Override
        public boolean allowFriendlyFire() {
            return friendlyFire;
        }

        @Override
        public void setAllowFriendlyFire(boolean enabled) {
            friendlyFire = enabled;
        }

        @Override
        public boolean canSeeFriendlyInvisibles() {
            return seeInvisibles;
        }

        @Override
        public void setCanSeeFriendlyInvisibles(boolean enabled) {
            seeInvisibles = enabled;
        }

        @Override
        public Set<String> getEntries() {
            return Collections.unmodifiableSet(new LinkedHashSet<>(entries));
        }

        @Override
        public int getSize() {
            return entries.size();
        }

        @Override
        public Scoreboard getScoreboard() {
            return StandInScoreboard.this;
        }

        /** An entry is in one team of a scoreboard at a time. */
        @Override
        public void addEntry(String entry) {
            for (StandInTeam team : teams.values())
                team.entries.remove(entry);
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }

        /**
         * Unlike the server, which marks an unregistered team so that its later calls throw
         * IllegalStateException, this only drops it from the map; the object keeps working and can
         * still take entries.
         */
        @Override
        public void unregister() {
            teams.remove(name);
        }

        @Override
        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }
    }
}
