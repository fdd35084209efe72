// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a scoreboard team.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.EnumChatFormat;
import net.minecraft.network.chat.IChatBaseComponent;

/**
 * A team's name, members and display rules, kept as plain fields.
 */
public class ScoreboardTeam extends ScoreboardTeamBase {

    private final Scoreboard scoreboard;
    private final String name;
    private final Collection<String> players = new LinkedHashSet<>();
    private IChatBaseComponent prefix, suffix;
    private EnumChatFormat color = EnumChatFormat.RESET;
    private EnumNameTagVisibility nameTagVisibility = EnumNameTagVisibility.a;
    private EnumTeamPush collisionRule = EnumTeamPush.a;

    public ScoreboardTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    /** The name. */
    public String b() {
        return name;
    }

    /** Sets the prefix. */
    public void b(IChatBaseComponent prefix) {
        // This only stores the prefix, unlike Minecraft, whose team also tells its scoreboard of
        // the change and puts empty text in place of null; the other setters here likewise only
        // store.
        this.prefix = prefix;
    }

    /** Sets the suffix. */
    public void c(IChatBaseComponent suffix) {
        this.suffix = suffix;
    }

    /** Sets the color. */
    public void a(EnumChatFormat color) {
        this.color = color;
    }

    /** Sets whose name tags are shown. */
    public void a(EnumNameTagVisibility visibility) {
        this.nameTagVisibility = visibility;
    }

    /** Sets who pushes whom. */
    public void a(EnumTeamPush rule) {
        this.collisionRule = rule;
    }

    /** The members. */
    public Collection<String> h() {
        return players;
    }

    @Override
    public String toString() {
        return "ScoreboardTeam[" + name + ", prefix=" + prefix + ", suffix=" + suffix + ", color=" + color
                + ", nameTags=" + nameTagVisibility + ", collision=" + collisionRule + ", players=" + players + "]";
    }

    public static <T> T setColor(Object... args) {
        return null;
    }
    public static <T> T setNameTagVisibility(Object... args) {
        return null;
    }
    public static <T> T setCollisionRule(Object... args) {
        return null;
    }
    public static java.util.Collection<String> getPlayerNameSet(Object... args) {
        return null;
    }
    public static java.util.Collection<String> g(Object... args) {
        return null;
    }

    public static <T> T setPrefix(Object... args) {
        return null;
    }
    public static <T> T setSuffix(Object... args) {
        return null;
    }
}
