/*
 * Lists the built-in placeholder kinds and how to build them. Each constant holds a resolver that
 * takes an arena or null and returns an array of placeholder definitions. Two flags tell the
 * manager when to build them: global ones once with a null arena, player-scoped ones for each
 * arena as it is added. Constants without a resolver have neither flag and are never built from
 * here.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;

public enum PlaceholderSource {

    // Arena placeholders
    Arena_DisplayName(DisplayNamePlaceholder::new, true),
    /**
     * In these entries the boolean is perArena: true binds one placeholder to each arena that is
     * added, keyed "arena-<name>-...".
     */
    Arena_Authors(AuthorsPlaceholder::new, true),
    Arena_Players(PlayersPlaceholder::new, true),
    Arena_MaxPlayers(MaxPlayersPlaceholder::new, true),
    Arena_MinPlayers(MinPlayersPlaceholder::new, true),
    Arena_Status(StatusPlaceholder::new, true),
    Arena_Teams(TeamsPlaceholder::new, true),
    Arena_TeamSize(MaxTeamSizePlaceholder::new, true),

    // Arena placeholders (for player)
    PlayerArena_Name(PlayerNamePlaceholder::new),
    /**
     * With false the same classes are built once with a null arena, so they follow the viewer's
     * current arena.
     */
    PlayerArena_DisplayName(DisplayNamePlaceholder::new, false),
    PlayerArena_Authors(AuthorsPlaceholder::new, false),
    PlayerArena_Countdown(CountdownPlaceholder::new),
    PlayerArena_Players(PlayersPlaceholder::new, false),
    PlayerArena_RunningTime(RunningTimePlaceholder::new),
    PlayerArena_MaxPlayers(MaxPlayersPlaceholder::new, false),
    PlayerArena_MinPlayers(MinPlayersPlaceholder::new, false),
    PlayerArena_Status(StatusPlaceholder::new, false),
    PlayerArena_Teams(TeamsPlaceholder::new, false),
    PlayerArena_TeamSize(MaxTeamSizePlaceholder::new, false),

    // Arena placeholders (for player and in arena)
    PlayerArena_Current_Team(CurrentTeamPlaceholder::new),
    PlayerArena_Current_TeamColor(CurrentTeamColorPlaceholder::new),
    PlayerArena_Current_TeamInitials(CurrentTeamInitialsPlaceholder::new),
    /**
     * Yields one placeholder for each Team constant, and the arena argument is ignored.
     */
    PlayerArena_Team_X_Size(TeamPlaceholderFactory.ofTeams(TeamPlayerCountPlaceholder::new)),
    PlayerArena_Team_X_Status(TeamPlaceholderFactory.ofTeams(TeamBedStatusPlaceholder::new)),

    // Player placeholders
    Player_Achievements_EarnedCount(AchievementsPlaceholder::new),
    Player_Activity(ActivityPlaceholder::new),

    // Without resolver
    PlayerPickerPlaceholder,
    /**
     * These entries have no resolver, so resolve must not be called on them.
     */
    Stats,
    GameStats,
    ;

    /**
     * Null only for the constants that have no resolver.
     */
    private final Function<RemoteArena, PlaceholderDefinition[]> resolver;
    private final boolean global, playerScoped;

    PlaceholderSource(){
        this.resolver = null;
        this.global = false;
        this.playerScoped = false;
    }

    /**
     * Supplier entries ignore the arena and are global, giving a single placeholder.
     */
    PlaceholderSource(final Supplier<PlaceholderDefinition> creator){
        this.resolver = arena -> new PlaceholderDefinition[]{ creator.get() };
        this.global = true;
        this.playerScoped = false;
    }

    /**
     * Global like the Supplier form, but one call can give several placeholders.
     */
    PlaceholderSource(final TeamPlaceholderFactory<PlaceholderDefinition> creator){
        this.resolver = arena -> creator.get();
        this.global = true;
        this.playerScoped = false;
    }

    /**
     * perArena sets exactly one of the two flags.
     */
    PlaceholderSource(final Function<RemoteArena, PlaceholderDefinition> creator, final boolean perArena){
        this.resolver = arena -> new PlaceholderDefinition[]{ creator.apply(arena) };
        this.global = !perArena;
        this.playerScoped = perArena;
    }

    /**
     * The resolvers shown return a non-null array. For resolver-less constants the field is null
     * and the call throws a NullPointerException.
     */
    @Nullable
    public PlaceholderDefinition[] resolve(@Nullable final RemoteArena arena) {
        return this.resolver.apply(arena);
    }

    public boolean isGlobal(){
        return this.global;
    }

    public boolean isPlayerScoped(){
        return this.playerScoped;
    }

    interface TeamPlaceholderFactory<T> {
        T[] get();

        /**
         * Raw return type. Each call to get builds fresh instances, one per Team constant in
         * declaration order.
         */
        static TeamPlaceholderFactory ofTeams(final Function<Team, PlaceholderDefinition> creator) {
            return () -> Arrays.stream(Team.values())
                            .map(creator)
                            .toArray(PlaceholderDefinition[]::new);
        }

    }
}
