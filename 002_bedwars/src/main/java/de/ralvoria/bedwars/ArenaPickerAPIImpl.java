/*
 * Implements the arena picker API: it parses condition and picker strings and filters loaded
 * arenas by a condition. It also keeps two registries in Hooks, one for condition variables and
 * one for selectors, which follow the same pattern. register rejects a taken name and checks the
 * name's characters. It then stores the item with an unregister runnable and records that runnable
 * as a task of the owning plugin. unregister removes both, and lookups by name return null when
 * nothing is registered.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.picker.ArenaPicker;
import de.ralvoria.bedwars.api.arena.picker.ArenaPickerAPI;
import de.ralvoria.bedwars.api.arena.picker.ArenaSelector;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariable;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.api.exception.ArenaPickerParseException;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ArenaPickerAPIImpl implements ArenaPickerAPI {

    @Override
    public Collection<Arena> getArenasByCondition(String string) throws ArenaConditionParseException{
        Validate.notNull(string, "string");

        // Parsing fails before any arena is checked. Only arenas in BedwarsGlobals.arenas are
        // scanned, and the result is a new list, empty if none match.
        ArenaCondition condition = new ArenaConditionParser().parse(string);

        Collection<Arena> arenas = new ArrayList<>();

        for(Arena2 arena: BedwarsGlobals.arenas){
            // The condition is checked against each arena's API view, and that same view is what
            // gets collected.
            if(condition.check(arena.getApiArena()))
                arenas.add(arena.getApiArena());
        }

        return arenas;
    }

    @Override
    public ArenaPicker parsePicker(String string) throws ArenaConditionParseException, ArenaPickerParseException{
        Validate.notNull(string, "string");

        return new ArenaPickerParser().parse(string);
    }

    @Override
    public ArenaConditionGroup parseCondition(String string) throws ArenaConditionParseException{
        Validate.notNull(string, "string");

        return new ArenaConditionParser().parse(string);
    }

    @Override
    public Set<String> getConditionVariableNames(){
        // Read-only wrapper over the registry's key set, so callers cannot add or remove names
        // through it.
        return Collections.unmodifiableSet(Hooks.conditionVariables.getKeys());
    }

    @Override
    public Collection<ArenaConditionVariable<?>> getConditionVariables(){
        // Builds a new list on each call, unwrapping each holder to the variable it holds.
        return Hooks.conditionVariables.values().stream().map(l -> l.get()).collect(Collectors.toList());
    }

    @Override
    @Nullable
    public ArenaConditionVariable<?> getConditionVariableByName(String variableName){
        Validate.notNull(variableName, "name");

        Optional<Hooks.LayoutHolder<ArenaConditionVariable<?>>> optional = Hooks.conditionVariables.find(variableName);

        return !optional.isPresent() ? null: optional.get().get();
    }

    @Override
    public boolean registerConditionVariable(ArenaConditionVariable<?> variable){
        Validate.notNull(variable, "variable");

        // A taken name returns false before the character check, so a duplicate with an illegal
        // name returns false instead of throwing.
        if(Hooks.conditionVariables.containsKey(variable.getName()))
            return false;

        // Only lowercase ASCII letters, digits, @, _ and : are allowed, so "team_count" passes and
        // "TeamCount" throws; the empty name also matches.
        if(!variable.getName().matches("^([a-z0-9\\@\\_\\:])*$"))
            throw new IllegalStateException("Name contains illegal characters");

        // register
        Runnable runnable = () -> unregisterConditionVariable(variable);
        // The same runnable is stored in the holder as its unregister task, so
        // unregisterConditionVariable can later remove exactly this object from the plugin's
        // tasks.
        Hooks.conditionVariables.register(variable.getName(), new Hooks.LayoutHolder<>(variable.getPlugin(), variable, runnable));

        // listen
        BedwarsGlobals.addPluginTask(variable.getPlugin(), runnable);

        return true;
    }

    @Override
    public boolean unregisterConditionVariable(ArenaConditionVariable<?> variable){
        Validate.notNull(variable, "variable");

        final Optional<Hooks.LayoutHolder<ArenaConditionVariable<?>>> optional = Hooks.conditionVariables.find(variable.getName());

        // A different variable that merely shares the name is left registered. Matching here uses
        // equals, while isConditionVariableRegistered uses identity.
        if(!optional.isPresent() || !optional.get().get().equals(variable))
            return false;

        // The task recorded at registration is found through the holder and removed, then the
        // registry entry.
        BedwarsGlobals.removePluginTask(variable.getPlugin(), optional.get().getUnregisterTask());
        Hooks.conditionVariables.unregister(variable.getName());

        return true;
    }

    @Override
    public boolean isConditionVariableRegistered(ArenaConditionVariable<?> variable){
        Validate.notNull(variable, "variable");

        final Optional<Hooks.LayoutHolder<ArenaConditionVariable<?>>> optional = Hooks.conditionVariables.find(variable.getName());

        if(!optional.isPresent())
            return false;

        // Identity check: an equal but separate variable object counts as not registered.
        return optional.get().get() == variable;
    }

    @Override
    public Set<String> getSelectorNames(){
        return Collections.unmodifiableSet(Hooks.selectors.getKeys());
    }

    @Override
    public Collection<ArenaSelector> getSelectors(){
        // Builds a new list on each call, unwrapping each holder to its selector.
        return Hooks.selectors.values().stream().map(l -> l.get()).collect(Collectors.toList());
    }

    @Override
    @Nullable
    public ArenaSelector getSelectorByName(String selectorName){
        Validate.notNull(selectorName, "name");

        Optional<Hooks.LayoutHolder<ArenaSelector>> optional = Hooks.selectors.find(selectorName);

        return !optional.isPresent() ? null: optional.get().get();
    }

    @Override
    public boolean registerSelector(ArenaSelector selector){
        Validate.notNull(selector, "selector");

        // Same order as for variables: a taken name returns false before the name pattern can
        // throw.
        if(Hooks.selectors.containsKey(selector.getName()))
            return false;

        if(!selector.getName().matches("^([a-z0-9\\@\\_\\:])*$"))
            throw new IllegalStateException("Name contains illegal characters");

        // register
        Runnable runnable = () -> unregisterSelector(selector);
        // The runnable stored here is the one unregisterSelector removes from the plugin's tasks.
        Hooks.selectors.register(selector.getName(), new Hooks.LayoutHolder<>(selector.getPlugin(), selector, runnable));

        // listen
        BedwarsGlobals.addPluginTask(selector.getPlugin(), runnable);

        return true;
    }

    @Override
    public boolean unregisterSelector(ArenaSelector selector){
        Validate.notNull(selector, "selector");

        final Optional<Hooks.LayoutHolder<ArenaSelector>> optional = Hooks.selectors.find(selector.getName());

        // Uses equals, so only the registered selector or one equal to it is removed.
        if(!optional.isPresent() || !optional.get().get().equals(selector))
            return false;

        BedwarsGlobals.removePluginTask(selector.getPlugin(), optional.get().getUnregisterTask());
        Hooks.selectors.unregister(selector.getName());

        return true;
    }

    @Override
    public boolean isSelectorRegistered(ArenaSelector selector){
        Validate.notNull(selector, "selector");

        final Optional<Hooks.LayoutHolder<ArenaSelector>> optional = Hooks.selectors.find(selector.getName());

        if(!optional.isPresent())
            return false;

        // Identity check, unlike the equals check in unregisterSelector.
        return optional.get().get() == selector;
    }
}
