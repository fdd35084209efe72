package de.ralvoria.bedwars.api.arena.picker.condition.variable;

/**
 * A value that a condition variable has for an arena, or that a condition compares it with.
 */
public abstract class ArenaConditionVariableValue<T> {

	protected final T entry;

	/**
	 * Every value holds a non-null entry, so equal, similar and greaterThan can use it without
	 * null checks.
	 */
	public ArenaConditionVariableValue(T entry){
		if(entry == null)
			throw new IllegalArgumentException("entry is null");

		this.entry = entry;
	}

	public T getEntry(){
		return this.entry;
	}

	public abstract boolean equal(ArenaConditionVariableValue<?> other);

	/**
	 * Looser than equal: e.g. strings regardless of case and separators.
	 */
	public abstract boolean similar(ArenaConditionVariableValue<?> other);

	public abstract boolean greaterThan(ArenaConditionVariableValue<?> other);

	@Override
	public String toString(){
		// When the types differ, the other value classes compare against this text.
		return String.valueOf(this.entry);
	}
}
