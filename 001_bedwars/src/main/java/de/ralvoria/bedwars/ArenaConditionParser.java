/*
 * Turns condition text into a tree of condition groups and comparisons, reading a single string
 * from left to right. parse or parseGroup stores the text and a cursor in the two fields.
 * readGroup, readComparative, readOperator and readValue each consume chars from that cursor and
 * leave it just behind what they read, so each reader relies on the one before it having moved the
 * cursor. A nested '[' recurses into readGroup, and each comparison looks its variable up through
 * ArenaPickerAPI to decide whether its value becomes a float or stays text.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.ArenaPickerAPI;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionComparative;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionComparisonOperator;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariable;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableValue;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableValueNumber;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableValueString;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

/**
 * Parses condition text such as {@code [status=2,players>=4]} into an {@link ArenaConditionGroup}.
 * Conditions within a group are joined with ',' (all must match) or '|' (one must match); one
 * group uses only one of both. Groups may be nested ({@code [[status=1|status=2],teams=4]}).
 * A value is a number, a word or a text in double quotes; which kind is read depends on the
 * variable. The position is a char index into the text and points behind the last read char.
 */
public class ArenaConditionParser {
	
	/**
	 * Cursor shared by every reader and reset only by parseGroup; after an exception it stays
	 * where reading stopped.
	 */
	@Getter
	private int position;
	/**
	 * The text being read; parse stores the bracket-wrapped form here, so error messages quote
	 * that form.
	 */
	private String text;
	
	/**
	 * Parses a whole text. The surrounding brackets may be left out.
	 */
	public ArenaConditionGroup parse(String string) throws ArenaConditionParseException {
		if(string == null)
			throw new ArenaConditionParseException("No condition given");
		
		final String trimmed = string.trim();
		
		if(trimmed.isEmpty())
			throw new ArenaConditionParseException("The condition is empty");
		
		// Example: "status=2" becomes "[status=2]", while "[a=1],b=2" is kept as it is and later
		// fails on the text after the group.
		final String full = trimmed.charAt(0) == '[' ? trimmed : "[" + trimmed + "]";
		final ArenaConditionGroup group = parseGroup(full, 0);
		
		skipSpaces();
		
		if(this.position < this.text.length())
			throw error("Unexpected text after the condition group");
		
		return group;
	}
	
	/**
	 * Parses the group that starts with '[' at the given index. Afterwards getPosition() points to
	 * the char after its closing ']'.
	 */
	public ArenaConditionGroup parseGroup(String string, int start) throws ArenaConditionParseException {
		// Overwrites the parser's state, so one instance reads one text at a time.
		this.text = string;
		this.position = start;
		
		skipSpaces();
		
		return readGroup();
	}
	
	private ArenaConditionGroup readGroup() throws ArenaConditionParseException {
		if(peek() != '[')
			throw error("Expected '['");
		
		this.position++;
		
		final List<ArenaCondition> conditions = new ArrayList<>();
		Character joint = null;
		
		skipSpaces();
		
		// "[]" yields a group with no conditions; a separator right after '[' is not accepted,
		// because readComparative then finds no name.
		if(peek() == ']'){
			this.position++;
			return new ArenaConditionGroup(conditions);
		}
		
		while(true){
			skipSpaces();
			
			// A nested '[' recurses, so "[[a=1|b=2],c=3]" gives an outer group holding an inner
			// group and a comparison.
			if(peek() == '[')
				conditions.add(readGroup());
			else
				conditions.add(readComparative());
			
			skipSpaces();
			
			final char c = peek();
			
			if(c == ']'){
				this.position++;
				break;
			}
			
			if(c != ',' && c != '|'){
				// peek returns 0 at the end of the text, which tells an unclosed group apart from
				// a wrong char.
				if(c == 0)
					throw error("Missing closing ']'");
				
				throw error("Expected ',', '|' or ']' but found '" + c + "'");
			}
			
			// The first separator fixes the group's joint; for example "[a=1,b=2|c=3]" fails at
			// the '|'.
			if(joint != null && joint != c)
				throw error("',' and '|' can't be mixed within one group, use a nested group instead");
			
			joint = c;
			this.position++;
		}
		
		final ArenaConditionGroup group = new ArenaConditionGroup(conditions);
		
		// Only a '|' joint switches the group to OR; a ',' joint or a single condition leaves the
		// group as constructed.
		if(joint != null && joint == '|')
			group.setOR();
		
		return group;
	}
	
	private ArenaConditionComparative readComparative() throws ArenaConditionParseException {
		// variable name
		final int nameStart = this.position;
		
		while(this.position < this.text.length() && isNameChar(this.text.charAt(this.position)))
			this.position++;
		
		// Lower-cased with a fixed locale so the lookup does not depend on the server's default
		// locale.
		final String name = this.text.substring(nameStart, this.position).toLowerCase(Locale.ENGLISH);
		
		if(name.isEmpty())
			throw error("Expected the name of a variable");
		
		final ArenaConditionVariable<?> variable = ArenaPickerAPI.get().getConditionVariableByName(name);
		
		if(variable == null)
			throw error("Unknown variable \"" + name + "\"");
		
		// operator
		skipSpaces();
		
		final ArenaConditionComparisonOperator operator = readOperator();
		
		// value
		skipSpaces();
		
		final int valueStart = this.position;
		final String value = readValue();
		
		// The variable's value class decides how the value is parsed: number variables get a float
		// ("4" becomes 4.0f), and all others keep the raw text, quoted or not.
		if(ArenaConditionVariableValueNumber.class.isAssignableFrom(variable.getValueClass())){
			try{
				return new ArenaConditionComparative(variable, operator, new ArenaConditionVariableValueNumber(Float.parseFloat(value)));
			}catch(NumberFormatException e){
				// Moves the cursor back so the error message points at the first char of the value
				// instead of behind it.
				this.position = valueStart;
				throw error("The variable \"" + name + "\" expects a number, but \"" + value + "\" isn't one");
			}
		}
		
		final ArenaConditionVariableValue<?> stringValue = new ArenaConditionVariableValueString(value);
		
		return new ArenaConditionComparative(variable, operator, stringValue);
	}
	
	private ArenaConditionComparisonOperator readOperator() throws ArenaConditionParseException {
		// the two-char symbols go first so that ">=" isn't read as ">"
		for(int length = 2; length >= 1; length--){
			// Skips a length that would run past the end; a lone '>' as the last char is then
			// tried only as one char.
			if(this.position + length > this.text.length())
				continue;
			
			final ArenaConditionComparisonOperator operator = ArenaConditionComparisonOperator.getBySymbol(
					this.text.substring(this.position, this.position + length));
			
			if(operator != null){
				this.position += length;
				return operator;
			}
		}
		
		throw error("Expected a comparison operator (=, !=, ~, >, >=, <, <=)");
	}
	
	private String readValue() throws ArenaConditionParseException {
		// quoted text: \" and \\ are escapes
		if(peek() == '"'){
			final StringBuilder builder = new StringBuilder();
			
			this.position++;
			
			while(true){
				if(this.position >= this.text.length())
					throw error("Missing closing '\"'");
				
				char c = this.text.charAt(this.position++);
				
				if(c == '"')
					return builder.toString();
				
				// A backslash takes the next char as it is, so backslash plus quote adds a quote
				// and two backslashes add one; a backslash as the last char is kept and then fails
				// as an unclosed quote.
				if(c == '\\' && this.position < this.text.length())
					c = this.text.charAt(this.position++);
				
				builder.append(c);
			}
		}
		
		// plain value: up to the next separator
		final int start = this.position;
		
		while(this.position < this.text.length()){
			final char c = this.text.charAt(this.position);
			
			// A plain value ends at any separator or bracket but may hold inner spaces: "map = Big
			// Map ]" yields "Big Map" after trimming.
			if(c == ',' || c == '|' || c == ']' || c == '[')
				break;
			
			this.position++;
		}
		
		final String value = this.text.substring(start, this.position).trim();
		
		if(value.isEmpty())
			throw error("Expected a value");
		
		return value;
	}
	
	private void skipSpaces(){
		while(this.position < this.text.length() && Character.isWhitespace(this.text.charAt(this.position)))
			this.position++;
	}
	
	private char peek(){
		return this.position < this.text.length() ? this.text.charAt(this.position) : 0;
	}
	
	private static boolean isNameChar(char c){
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
				c == '_' || c == '@' || c == ':';
	}
	
	private ArenaConditionParseException error(String message){
		// Adds one to the cursor so the reported char number counts from 1.
		return new ArenaConditionParseException(message + " (at char " + (this.position + 1) + " of \"" + this.text + "\")");
	}
}
