package de.ralvoria.bedwars.api.arena.picker.condition;

import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableValue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum ArenaConditionComparisonOperator {
	EQUAL("="),
	NOT_EQUAL("!="),
	SIMILAR("~"),
	GREATER_THAN(">"),
	GREATER_THAN_OR_EQUAL(">="),
	LESS_THAN("<"),
	LESS_THAN_OR_EQUAL("<=");

	private final String symbol;

	ArenaConditionComparisonOperator(String symbol){
		this.symbol = symbol;
	}

	/**
	 * How the operator is written in a condition, e.g. {@code >=}.
	 */
	public String getSymbol(){
		return this.symbol;
	}

	/**
	 * Compares the arena's value (left) with the value of the condition (right).
	 */
	public boolean check(ArenaConditionVariableValue<?> left, ArenaConditionVariableValue<?> right){
		switch(this){
		case EQUAL:
			return left.equal(right);
		case NOT_EQUAL:
			return !left.equal(right);
		case SIMILAR:
			return left.similar(right);
		case GREATER_THAN:
			return left.greaterThan(right);
		case GREATER_THAN_OR_EQUAL:
			return left.greaterThan(right) || left.equal(right);
		case LESS_THAN:
			// Less-than is the right value's greaterThan, so here the condition value's class
			// decides how the two compare.
			return right.greaterThan(left);
		case LESS_THAN_OR_EQUAL:
			// Same order as LESS_THAN; equality is still asked of the left value.
			return right.greaterThan(left) || left.equal(right);
		default:
			throw new IllegalStateException("Unknown operator " + this);
		}
	}

	/**
	 * The operator written with the given symbol; null when there is none.
	 */
	@Nullable
	public static ArenaConditionComparisonOperator getBySymbol(String symbol){
		for(ArenaConditionComparisonOperator operator : values()){
			// An exact, case-sensitive match of the whole symbol: ">=" is found, "> =" is not.
			if(operator.symbol.equals(symbol))
				return operator;
		}

		return null;
	}
}
