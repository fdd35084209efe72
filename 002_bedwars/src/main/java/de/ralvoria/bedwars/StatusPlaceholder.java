/*
 * Arena placeholder with key "status" that returns the arena status as its sign text for the
 * viewing player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class StatusPlaceholder extends ArenaPlaceholder {

    public StatusPlaceholder(final RemoteArena arena){
        super(arena, "status");
    }

    @Override
    protected String resolveValue(final Player viewer, final RemoteArena arena) {
        return arena.getStatus().getSignName(viewer);
    }

}
