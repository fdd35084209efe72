/*
 * Holds one scoreboard layout (title, lines, optional footer, tags and sort key) together with an
 * arena condition that decides which arenas the layout applies to.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

public class ScoreboardConfig2 {

    private final String title;
    private final List<String> lines;
    @Nullable
    private final String footer;
    private final List<String> tags;
    private final String sortKey;
    private final ArenaCondition condition;

    public ScoreboardConfig2(String title, List<String> lines, @Nullable String footer, List<String> tags, String sortKey, ArenaCondition condition) {
        this.title = title;
        this.lines = lines;
        this.footer = footer;
        this.tags = tags;
        this.sortKey = sortKey;
        this.condition = condition;
    }

    public boolean matches(Arena arena){
        // Without a condition the layout matches every arena.
        if(condition == null)
            return true;
        return this.condition.check(arena);
    }

    // getters

    public String getTitle(){
        return title;
    }

    /**
     * Returns the list given to the constructor, not a copy, so changes made through it affect
     * this config.
     */
    public List<String> getLines(){
        return lines;
    }

    @Nullable
    public String getFooter(){
        return footer;
    }

    public List<String> getTags(){
        return tags;
    }

    public String getSortKey(){
        return sortKey;
    }
}
