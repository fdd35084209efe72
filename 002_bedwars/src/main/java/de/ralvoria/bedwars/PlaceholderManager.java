/*
 * Keeps the placeholder back-end hooks in step with the arenas. Once register is called it listens
 * to the arena manager, adding an arena's placeholders when the arena is added and removing them
 * when it is removed. It can also rebuild the player picker placeholders from config. Each add and
 * remove goes to every AbstractPlaceholderHook the hook manager returns, and all of them do
 * nothing while placeholderapi_enabled is false.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import java.util.ArrayList;
import java.util.Map;

public class PlaceholderManager implements ArenaEvent {

    public void register(){
        // Must run before arenas are added or removed, since per-arena placeholders are created
        // only from these events.
        ServiceRegistry.arenaManager.addListener(this);
    }

    public void addDefaultPlaceholders(){
        if (!Config2.placeholderapi_enabled)
            return;

        // Only global sources are built here, each resolved with a null arena. Sources without a
        // resolver report false for both flags and are skipped.
        for (final PlaceholderSource type:PlaceholderSource.values()){
            if (type.isGlobal()){

                for (final PlaceholderDefinition placeholder:type.resolve(null))
                    addPlaceholder(placeholder);
            }
        }
    }

    public void addPlaceholder(final PlaceholderDefinition placeholder){
        if (!Config2.placeholderapi_enabled)
            return;

        // Fans out to every placeholder hook; with none registered the placeholder is stored
        // nowhere.
        for (final AbstractPlaceholderHook handler:ServiceRegistry.hookManager.getHooks(AbstractPlaceholderHook.class))
            handler.addPlaceholder(placeholder);
    }

    public void removePlaceholder(final PlaceholderDefinition placeholder){
        if (!Config2.placeholderapi_enabled)
            return;

        for (final AbstractPlaceholderHook handler:ServiceRegistry.hookManager.getHooks(AbstractPlaceholderHook.class))
            handler.removePlaceholder(placeholder);
    }

    private void addArenaPlaceholders(final RemoteArena arena){
        if (!Config2.placeholderapi_enabled)
            return;

        // Player-scoped sources are resolved with the given arena, each giving one placeholder
        // bound to that arena.
        for (final PlaceholderSource type:PlaceholderSource.values()) {
            if (type.isPlayerScoped()) {

                for (final PlaceholderDefinition placeholder:type.resolve(arena))
                    addPlaceholder(placeholder);
            }
        }
    }

    private void removeArenaPlaceholders(final RemoteArena arena){
        if (!Config2.placeholderapi_enabled)
            return;

        for (final AbstractPlaceholderHook handler:ServiceRegistry.hookManager.getHooks(AbstractPlaceholderHook.class)){
            // Iterates over a copy because removePlaceholder changes the collection being read.
            // The identity match removes only this arena's placeholders, while global ones hold a
            // null arena and are kept.
            for (final PlaceholderDefinition placeholder:new ArrayList<>(handler.getRegisteredPlaceholders())){
                if (placeholder instanceof ArenaPlaceholder
                        && ((ArenaPlaceholder) placeholder).getArena() == arena)
                    handler.removePlaceholder(placeholder);
            }
        }
    }

    /**
     * Removes every PlayerPickerPlaceholder, then creates one per config entry, so repeated calls
     * replace the set instead of piling up copies.
     */
    public void refreshPlayerPlaceholders(){
        if (!Config2.placeholderapi_enabled)
            return;

        // remove old placeholders
        for (final AbstractPlaceholderHook handler:ServiceRegistry.hookManager.getHooks(AbstractPlaceholderHook.class)){
            for (final PlaceholderDefinition placeholder:new ArrayList<>(handler.getRegisteredPlaceholders())){
                if (placeholder instanceof PlayerPickerPlaceholder)
                    handler.removePlaceholder(placeholder);
            }
        }

        // add new ones
        for (final Map.Entry<String, String> entry:Config2.player_picker_placeholder.entrySet()){
            try {
                // A new parser is made for each entry. A condition that fails to parse is logged
                // and skipped, and the remaining entries are still added.
                final ArenaConditionGroup condition = new ArenaConditionParser().parse(entry.getValue());

                addPlaceholder(new PlayerPickerPlaceholder(entry.getKey(), condition));
            } catch (ArenaConditionParseException e){
                Logger.error("Error parsing arena condition " +
                    "\"" + entry.getValue() + "\" " +
                    "(Config: players-in-mode-placeholders)",
                    "Main");
            }
        }
    }

    @Override
    public void onUpdate(final Arena2 arena, final ArenaEvent.ArenaChangeType type){
        // Converts the native arena to its remote view so both callbacks share one path.
        onArenaChange(arena.getRemoteArena(), type);
    }

    @Override
    public void onArenaChange(final RemoteArena arena, final ArenaEvent.ArenaChangeType type){
        // Other change types are ignored; arena placeholders read the arena on each lookup, so
        // they need no refresh.
        switch (type){
            case ADD:
                addArenaPlaceholders(arena);
                break;

            case REMOVE:
                removeArenaPlaceholders(arena);
                break;
        }
    }
}
