/*
 * Holds a float and compares it with any value whose text parses as a float, so a number value
 * also matches a string such as "3". toString drops the ".0" of whole numbers, so the text
 * fallbacks see "3" rather than "3.0".
 */
package de.ralvoria.bedwars.api.arena.picker.condition.variable;

public class ArenaConditionVariableValueNumber extends ArenaConditionVariableValue<Float> {

	public ArenaConditionVariableValueNumber(float entry){
		super(entry);
	}

	@Override
	public boolean equal(ArenaConditionVariableValue<?> other){
		final Float number = asNumber(other);

		// When the other value does not parse, the two texts are compared. Float.compare treats
		// NaN as equal to NaN, and 0.0 as unequal to -0.0.
		return number != null ? Float.compare(this.entry, number) == 0 : toString().equals(other.toString());
	}

	@Override
	public boolean similar(ArenaConditionVariableValue<?> other){
		final Float number = asNumber(other);

		// Within 0.5 counts as similar: 3 and 3.4 are similar, 3 and 3.5 are not. A value that
		// does not parse is never similar.
		return number != null && Math.abs(this.entry - number) < 0.5F;
	}

	@Override
	public boolean greaterThan(ArenaConditionVariableValue<?> other){
		final Float number = asNumber(other);

		return number != null && this.entry > number;
	}

	/**
	 * 3.0 is written as 3.
	 */
	@Override
	public String toString(){
		// The infinity check is needed because rint returns infinity unchanged, and the cast would
		// then print Long.MAX_VALUE. NaN fails the equality and prints as "NaN".
		return this.entry == Math.rint(this.entry) && !Float.isInfinite(this.entry) ? String.valueOf((long) (float) this.entry) : String.valueOf(this.entry);
	}

	private static Float asNumber(ArenaConditionVariableValue<?> value){
		if(value instanceof ArenaConditionVariableValueNumber)
			return ((ArenaConditionVariableValueNumber) value).entry;

		try{
			// trim lets text such as " 4 " parse as 4.
			return Float.parseFloat(value.toString().trim());
		}catch(NumberFormatException e){
			return null;
		}
	}
}
