/*
 * Holds one comparison inside a condition. The arena's value for the variable is read, then handed
 * together with the fixed value to the operator, for local and remote arenas alike. toString
 * writes the comparison back in condition syntax.
 */
package de.ralvoria.bedwars.api.arena.picker.condition;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariable;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableValue;
import de.ralvoria.bedwars.api.remote.RemoteArena;

/**
 * Compares a variable of the arena (e.g. its name or its remaining slots) with a fixed value.
 */
public class ArenaConditionComparative extends ArenaCondition {

	private final ArenaConditionVariable<?> variable;
	private final ArenaConditionComparisonOperator operator;
	private final ArenaConditionVariableValue<?> value;

	public ArenaConditionComparative(ArenaConditionVariable<?> variable, ArenaConditionComparisonOperator operator, ArenaConditionVariableValue<?> value){
		// All three parts are required, because check and toString dereference each of them.
		if(variable == null || operator == null || value == null)
			throw new IllegalArgumentException("variable, operator and value must not be null");

		this.variable = variable;
		this.operator = operator;
		this.value = value;
	}

	public ArenaConditionVariable<?> getVariable(){
		return this.variable;
	}

	public ArenaConditionComparisonOperator getOperator(){
		return this.operator;
	}

	public ArenaConditionVariableValue<?> getValue(){
		return this.value;
	}

	@Override
	public boolean check(Arena arena){
		// The arena's value is the left operand and the fixed value the right one, so LESS_THAN
		// asks whether the fixed value is greater than the arena's value.
		return this.operator.check(this.variable.getValue(arena), this.value);
	}

	@Override
	public boolean check(RemoteArena arena){
		// Same comparison, with the variable read from a RemoteArena.
		return this.operator.check(this.variable.getValue(arena), this.value);
	}

	@Override
	public String toString(){
		// No spaces are added, so the output fits inside a group written like
		// [status=1,players>=2].
		return this.variable.getName() + this.operator.getSymbol() + this.value;
	}
}
