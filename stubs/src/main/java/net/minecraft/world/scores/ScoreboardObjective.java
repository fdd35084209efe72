// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a scoreboard objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.numbers.BlankFormat;

public class ScoreboardObjective {

    private final String name;
    private Object numberFormat;

    public ScoreboardObjective(String name) {
        this.name = name;
    }

    /** Sets how scores are shown. */
    public void b(BlankFormat format) {
        this.numberFormat = format;
    }

    public Object numberFormat() {
        return numberFormat;
    }
}
