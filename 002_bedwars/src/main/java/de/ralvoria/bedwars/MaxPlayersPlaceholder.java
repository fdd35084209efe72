/*
 * Arena placeholder that returns the arena's maximum player count as formatted text.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class MaxPlayersPlaceholder extends ArenaPlaceholder {

    public MaxPlayersPlaceholder(final RemoteArena arena){
        // Key "arena-<name>-maxplayers" or "playerarena-maxplayers"; the value is formatted via
        // NumberUtil.
        super(arena, "maxplayers");
    }

    @Override
    protected String computeValue(final Player viewer, final RemoteArena arena) {
        return NumberUtil.formatNumber(arena.getMaxPlayers());
    }

}
