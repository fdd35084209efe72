/*
 * Arena placeholder with key "displayname" that returns the arena's display name, the same for
 * every viewer.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class DisplayNamePlaceholder extends ArenaPlaceholder {

    public DisplayNamePlaceholder(final RemoteArena arena){
        super(arena, "displayname");
    }

    @Override
    protected String computeValue(final Player viewer, final RemoteArena arena) {
        return arena.getDisplayName();
    }
}
