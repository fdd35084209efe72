/*
 * Declares the entry point for arena picking. Strings are parsed into condition groups or whole
 * pickers. The condition variables and selectors that such strings can name are kept in registries
 * that can be queried, added to and removed from.
 */
package de.ralvoria.bedwars.api.arena.picker;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariable;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.api.exception.ArenaPickerParseException;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Set;

public interface ArenaPickerAPI {

	/**
	 * Returns the instance held by the API layer, so it works only once BedwarsAPILayer.INSTANCE
	 * is set.
	 */
	static ArenaPickerAPI get(){
		return BedwarsAPILayer.INSTANCE.getArenaPickerAPI();
	}

	/**
	 * Parses the condition text and returns the arenas that meet it; unreadable text raises
	 * ArenaConditionParseException.
	 */
	Collection<Arena> getArenasByCondition(String string) throws ArenaConditionParseException;

	/**
	 * A picker can fail in its condition part or in its selector part, hence the two exception
	 * types.
	 */
	ArenaPicker parsePicker(String string) throws ArenaConditionParseException, ArenaPickerParseException;

	ArenaConditionGroup parseCondition(String string) throws ArenaConditionParseException;

	Set<String> getConditionVariableNames();

	Collection<ArenaConditionVariable<?>> getConditionVariables();

	@Nullable ArenaConditionVariable<?> getConditionVariableByName(String name);

	boolean registerConditionVariable(ArenaConditionVariable<?> variable);

	boolean unregisterConditionVariable(ArenaConditionVariable<?> variable);

	boolean isConditionVariableRegistered(ArenaConditionVariable<?> variable);

	Set<String> getSelectorNames();

	Collection<ArenaSelector> getSelectors();

	@Nullable ArenaSelector getSelectorByName(String name);

	boolean registerSelector(ArenaSelector selector);

	boolean unregisterSelector(ArenaSelector selector);

	boolean isSelectorRegistered(ArenaSelector selector);
}
