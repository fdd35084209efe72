/*
 * Base for placeholders whose value comes from an arena. With a fixed arena the key is per arena;
 * with no arena the viewer's current arena is looked up each time. Subclasses supply only
 * resolveValue.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

public abstract class ArenaPlaceholder extends Placeholder {

    private final RemoteArena arena;

    public ArenaPlaceholder(final RemoteArena arena, final String key){
        // Example: arena "castle" with key "players" gives "arena-castle-players", and a null
        // arena gives "playerarena-players".
        super((arena != null ? "arena-" + arena.getName() : "playerarena") + "-" + key);
        this.arena = arena;
    }

    @Override
    public boolean isGlobal(){
        // Global here means no arena is bound, so the value depends on who is viewing.
        return this.arena == null;
    }

    @Override
    public String getValue(final Player player) {
        if (this.arena != null)
            return resolveValue(player, this.arena);

        // Looked up on every call, so the value follows the player between arenas. Outside any
        // arena the configured fallback text is returned.
        final Arena handle = ConfigFiles.getArena(player, true);

        if (handle != null){
            return resolveValue(player, handle.getRemoteArena());
        } else {
            return ConfigValue.placeholderapi_not_inside_arena;
        }
    }

    protected abstract String resolveValue(final Player viewer, final RemoteArena arena);

    public RemoteArena getArena(){
        return this.arena;
    }
}
