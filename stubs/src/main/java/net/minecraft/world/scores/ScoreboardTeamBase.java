// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a team's rules.
package net.minecraft.world.scores;

public abstract class ScoreboardTeamBase {

    /** Whose name tags are shown. */
    public enum EnumNameTagVisibility {
        a, // always
        b, // never
        c, // hide for other teams
        d  // hide for own team
    }

    /** Who pushes whom. */
    public enum EnumTeamPush {
        a, // always
        b, // never
        c, // push other teams
        d  // push own team
    }
}
