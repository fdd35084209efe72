/*
 * Pairs a selector with the condition group the arenas it chooses from must meet, and renders both
 * in picker text form.
 */
package de.ralvoria.bedwars.api.arena.picker;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;

/**
 * A selector together with the condition the arenas it chooses from must meet.
 */
public class ArenaPicker {

	private final ArenaSelector selector;
	private final ArenaConditionGroup condition;

	/**
	 * Both parts are required, so neither getter ever returns null.
	 */
	public ArenaPicker(ArenaSelector selector, ArenaConditionGroup condition){
		if(selector == null)
			throw new IllegalArgumentException("selector is null");
		if(condition == null)
			throw new IllegalArgumentException("condition is null");

		this.selector = selector;
		this.condition = condition;
	}

	public ArenaSelector getSelector(){
		return this.selector;
	}

	public ArenaConditionGroup getCondition(){
		return this.condition;
	}

	@Override
	public String toString(){
		// For a selector named X and the condition [status=1], this gives %X[status=1]%; the
		// group's own toString supplies the brackets.
		return "%" + this.selector.getName() + this.condition + "%";
	}
}
