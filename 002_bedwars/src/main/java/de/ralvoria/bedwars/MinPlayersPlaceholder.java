/*
 * Arena placeholder with key "minplayers" that returns the arena's minimum player count, formatted
 * through StringUtil.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class MinPlayersPlaceholder extends ArenaPlaceholder {

    public MinPlayersPlaceholder(final RemoteArena arena){
        super(arena, "minplayers");
    }

    @Override
    protected String resolveValue(final Player viewer, final RemoteArena arena) {
        return StringUtil.formatNumber(arena.getMinPlayers());
    }

}
