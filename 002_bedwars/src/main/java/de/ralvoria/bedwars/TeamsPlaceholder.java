/*
 * Arena placeholder with key "teams" that returns the number of enabled teams in the arena,
 * formatted through StringUtil.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class TeamsPlaceholder extends ArenaPlaceholder {

    public TeamsPlaceholder(final RemoteArena arena){
        super(arena, "teams");
    }

    @Override
    protected String resolveValue(final Player viewer, final RemoteArena arena) {
        return StringUtil.formatNumber(arena.getEnabledTeams().size());
    }

}
