/*
 * Pushes placeholder definitions into every registered placeholder hook and keeps arena-bound ones
 * in step with the arena manager. Once register subscribes it, an added arena resolves each
 * player-scoped source for that arena, and a removed arena strips the arena placeholders bound to
 * that exact instance from each hook. Global sources are resolved once with a null arena, and
 * player-picker placeholders are rebuilt from the config on demand.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import java.util.ArrayList;
import java.util.Map;

public class ArenaPlaceholderManager implements ArenaEvent {

    public void register() {
        ServiceRegistry.arenaManager.addListener(this);
    }

    public void registerDefaultPlaceholders() {
        for (PlaceholderSource source: PlaceholderSource.values()) {
            if (!source.isGlobal())
                continue;

            for (PlaceholderDefinition placeholder: source.resolve(null))
                addPlaceholder(placeholder);
        }
    }

    public void addPlaceholder(PlaceholderDefinition placeholder) {
        // Fans the definition out to each hook, so every backend serves the same set; with no
        // hooks this does nothing.
        for (AbstractPlaceholderHook hook: ServiceRegistry.hookManager.getHooks(AbstractPlaceholderHook.class))
            hook.addPlaceholder(placeholder);
    }

    public void removePlaceholder(PlaceholderDefinition placeholder) {
        for (AbstractPlaceholderHook hook: ServiceRegistry.hookManager.getHooks(AbstractPlaceholderHook.class))
            hook.removePlaceholder(placeholder);
    }

    private void loadArenaPlaceholders(RemoteArena arena) {
        for (PlaceholderSource source: PlaceholderSource.values()) {
            if (!source.isPlayerScoped())
                continue;

            for (PlaceholderDefinition placeholder: source.resolve(arena))
                addPlaceholder(placeholder);
        }
    }

    private void unloadArenaPlaceholders(RemoteArena arena) {
        for (AbstractPlaceholderHook hook: ServiceRegistry.hookManager.getHooks(AbstractPlaceholderHook.class)) {
            // Iterates a copy, since removePlaceholder changes the collection the hook returns,
            // which for a live view would break the loop.
            for (PlaceholderDefinition placeholder: new ArrayList<>(hook.getRegisteredPlaceholders())) {
                // Reference comparison: only placeholders built for this very arena object are
                // dropped, not those of an equal but distinct instance.
                if (placeholder instanceof ArenaPlaceholder && ((ArenaPlaceholder) placeholder).getArena() == arena)
                    hook.removePlaceholder(placeholder);
            }
        }
    }

    public void registerPlayerPickerPlaceholders() {
        // first remove the existing ones
        for (AbstractPlaceholderHook hook: ServiceRegistry.hookManager.getHooks(AbstractPlaceholderHook.class)) {
            // Clearing before re-adding means a key deleted from the config no longer lingers in
            // any hook.
            for (PlaceholderDefinition placeholder: new ArrayList<>(hook.getRegisteredPlaceholders())) {
                if (placeholder instanceof PlayerPickerPlaceholder)
                    hook.removePlaceholder(placeholder);
            }
        }

        // then add them
        for (Map.Entry<String, String> e: Config2.player_picker_placeholder.entrySet())
            addPlaceholder(new PlayerPickerPlaceholder(e.getKey(), e.getValue()));
    }

    @Override
    public void onUpdate(Arena2 arena, ArenaEvent.ArenaChangeType changeType) {
        // Local arena updates are handled through their remote view, so both kinds of event share
        // one path.
        onArenaChange(arena.getRemote(), changeType);
    }

    @Override
    public void onArenaChange(RemoteArena arena, ArenaEvent.ArenaChangeType changeType) {
        switch (changeType) {
            case ADD:
                loadArenaPlaceholders(arena); break;
            case REMOVE:
                unloadArenaPlaceholders(arena); break;
            default:
                break;
        }
    }
}
