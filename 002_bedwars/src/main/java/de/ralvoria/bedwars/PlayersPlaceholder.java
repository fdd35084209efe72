/*
 * Arena placeholder with key "players" that returns the arena's current player count, formatted
 * through StringUtil.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class PlayersPlaceholder extends ArenaPlaceholder {

    public PlayersPlaceholder(final RemoteArena arena){
        super(arena, "players");
    }

    @Override
    protected String resolveValue(final Player viewer, final RemoteArena arena) {
        return StringUtil.formatNumber(arena.getPlayersCount());
    }

}
