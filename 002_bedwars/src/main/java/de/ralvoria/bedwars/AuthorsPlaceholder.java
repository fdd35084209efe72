/*
 * Arena placeholder with key "authors" that returns the arena's author text as displayed to the
 * viewing player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class AuthorsPlaceholder extends ArenaPlaceholder {

    public AuthorsPlaceholder(final RemoteArena arena){
        super(arena, "authors");
    }

    @Override
    protected String computeValue(final Player viewer, final RemoteArena arena) {
        return arena.getDisplayedAuthors(viewer);
    }
}
