/*
 * Serves the arena picker API in two parts. The first parses condition or picker strings with a
 * fresh parser on each call and filters the arena manager's arenas by a parsed condition. The
 * second keeps two name-keyed registries in Registries, one for condition variables and one for
 * selectors. Registering stores the object with a cleanup Runnable and attaches that same Runnable
 * to the owning plugin through ConfigUtil, so the plugin's runnables can later unregister it.
 * Unregistering removes the plugin runnable first and then the registry key.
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
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ArenaPickerImpl implements ArenaPickerAPI{

	/**
	 * Parses the condition once before looping, so a malformed string throws
	 * ArenaConditionParseException before any arena is checked. Each arena from the manager is
	 * unwrapped with getArena() for both the check and the result. If nothing matches, the result
	 * is an empty, modifiable list.
	 */
	@Override
	public Collection<Arena> getArenasByCondition(final String string) throws ArenaConditionParseException{
		Validate.notNull(string, "string");
		final ArenaCondition condition = new ArenaConditionParser().parse(string);
		final Collection<Arena> arenas = new ArrayList<>();

		for(Arena2 arena: ServiceRegistry.arenaManager.getAll()){
			if(condition.check(arena.getArena()))
				arenas.add(arena.getArena());
		}

		return arenas;
	}

	@Override
	public ArenaPicker parsePicker(final String string){
		Validate.notNull(string, "string");

		return new ArenaPickerParser().parseString(string);
	}

	@Override
	public ArenaConditionGroup parseCondition(final String string) throws ArenaConditionParseException{
		Validate.notNull(string, "string");

		return new ArenaConditionParser().parse(string);
	}

	@Override
	public Set<String> getConditionVariableNames(){
		// Wrapped so callers cannot change the registry's keys through the returned set.
		return Collections.unmodifiableSet(Registries.arenaConditionVariables.getKeys());
	}

	@Override
	public Collection<ArenaConditionVariable<?>> getConditionVariables(){
		// Unwraps each RegistryEntry into a new list that callers may keep.
		return Registries.arenaConditionVariables.getValues().stream()
				.map(entry -> entry.get())
				.collect(Collectors.toList());
	}

	/**
	 * Gives null, not an empty Optional, when no variable is stored under the name.
	 */
	@Override
	@Nullable
	public ArenaConditionVariable<?> getConditionVariableByName(final String name){
		Validate.notNull(name, "name");

		final Optional<Registries.RegistryEntry<ArenaConditionVariable<?>>> entry = Registries.arenaConditionVariables.find(name);

		if(!entry.isPresent())
			return null;
		
		return entry.get().get();
	}

	@Override
	public boolean registerConditionVariable(final ArenaConditionVariable<?> variable){
		Validate.notNull(variable, "variable");

		// The duplicate check runs before the character check, so a name that is already taken
		// returns false even if it is illegal. The pattern allows only lowercase letters, digits,
		// '@', '_' and ':'. For example, "kills:red" passes and "Kills" throws. Because of '*', an
		// empty name also passes.
		if(Registries.arenaConditionVariables.containsKey(variable.getName()))
			return false;
		
		if(!variable.getName().matches("^([a-z0-9\\@\\_\\:])*$"))
			throw new IllegalStateException("Name contains illegal characters");

		// The same Runnable instance goes into the registry entry and to the plugin. Unregistering
		// can then remove exactly this runnable through getCleanup().
		final Runnable unregister = () -> unregisterConditionVariable(variable);

		Registries.arenaConditionVariables.store(variable.getName(), new Registries.RegistryEntry<>(variable.getPlugin(), variable, unregister));
		ConfigUtil.addPluginRunnable(variable.getPlugin(), unregister);

		return true;
	}

	@Override
	public boolean unregisterConditionVariable(final ArenaConditionVariable<?> variable){
		Validate.notNull(variable, "variable");

		final Optional<Registries.RegistryEntry<ArenaConditionVariable<?>>> entry = Registries.arenaConditionVariables.find(variable.getName());

		// If the name holds an object that is not equal to the given one, nothing is removed and
		// the result is false.
		if(!entry.isPresent() || !entry.get().get().equals(variable))
			return false;

		ConfigUtil.removePluginRunnable(variable.getPlugin(), entry.get().getCleanup());
		Registries.arenaConditionVariables.removeKey(variable.getName());

		return true;
	}

	@Override
	public boolean isConditionVariableRegistered(final ArenaConditionVariable<?> variable){
		Validate.notNull(variable, "variable");

		final Optional<Registries.RegistryEntry<ArenaConditionVariable<?>>> entry = Registries.arenaConditionVariables.find(variable.getName());

		if(!entry.isPresent())
			return false;
		
		// Compares by identity, while unregisterConditionVariable compares with equals.
		return entry.get().get() == variable;
	}

	@Override
	public Set<String> getSelectorNames(){
		return Collections.unmodifiableSet(Registries.arenaSelectors.getKeys());
	}

	@Override
	public Collection<ArenaSelector> getSelectors(){
		return Registries.arenaSelectors.getValues().stream()
				.map(entry -> entry.get())
				.collect(Collectors.toList());
	}

	@Override
	@Nullable
	public ArenaSelector getSelectorByName(final String name){
		Validate.notNull(name, "name");

		final Optional<Registries.RegistryEntry<ArenaSelector>> entry = Registries.arenaSelectors.find(name);

		if(!entry.isPresent())
			return null;

		return entry.get().get();
	}

	@Override
	public boolean registerSelector(final ArenaSelector selector){
		Validate.notNull(selector, "selector");

		// Follows the same rules as registerConditionVariable: a taken name returns false, an
		// illegal name throws, and one shared cleanup Runnable is both stored and attached to the
		// plugin.
		if(Registries.arenaSelectors.containsKey(selector.getName()))
			return false;

		if(!selector.getName().matches("^([a-z0-9\\@\\_\\:])*$"))
			throw new IllegalStateException("Name contains illegal characters");

		final Runnable unregister = () -> unregisterSelector(selector);

		Registries.arenaSelectors.store(selector.getName(), new Registries.RegistryEntry<>(selector.getPlugin(), selector, unregister));
		ConfigUtil.addPluginRunnable(selector.getPlugin(), unregister);

		return true;
	}

	@Override
	public boolean unregisterSelector(final ArenaSelector selector){
		Validate.notNull(selector, "selector");

		final Optional<Registries.RegistryEntry<ArenaSelector>> entry = Registries.arenaSelectors.find(selector.getName());

		// A different selector that reuses the name leaves the entry in place and returns false.
		if(!entry.isPresent() || !entry.get().get().equals(selector))
			return false;

		ConfigUtil.removePluginRunnable(selector.getPlugin(), entry.get().getCleanup());
		Registries.arenaSelectors.removeKey(selector.getName());

		return true;
	}

	@Override
	public boolean isSelectorRegistered(final ArenaSelector selector){
		Validate.notNull(selector, "selector");

		final Optional<Registries.RegistryEntry<ArenaSelector>> entry = Registries.arenaSelectors.find(selector.getName());

		if(!entry.isPresent())
			return false;

		return entry.get().get() == selector;
	}
}
