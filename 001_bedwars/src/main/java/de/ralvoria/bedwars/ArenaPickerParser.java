/*
 * Decodes an arena picker from text: either a plain arena name, or a `%selector[conditions]%`
 * expression. The expression is scanned byte by byte, and the bracketed part is handed to an
 * ArenaConditionParser. The selector name is then looked up in the arena selector registry. The
 * scan cursor `position` is instance state, so one instance parses one expression unless reset()
 * is called between uses.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.ArenaPicker;
import de.ralvoria.bedwars.api.arena.picker.ArenaSelector;
import de.ralvoria.bedwars.api.arena.picker.ArenaSelectorType;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionComparative;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionComparisonOperator;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableType;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableValueString;
import de.ralvoria.bedwars.api.exception.ArenaPickerParseException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

public class ArenaPickerParser {
	
	/**
	 * Byte index of the next byte parseBytes reads; it keeps its value after a parse ends or
	 * throws.
	 */
	@Getter @Setter
	private int position = 0;
	
	/**
	 * Text enclosed in % takes the expression path on a fresh parser, so this instance's position
	 * is untouched. Any other text becomes a BEST-selector picker with a single name condition.
	 */
	public ArenaPicker parse(String str, boolean strict){
		String string = str;
		
		// A lone "%" passes this test, but parseBytes then throws because no closing % follows;
		// the error is printed and null is returned.
		if(string.startsWith("%") && string.endsWith("%")){
			try{
				return new ArenaPickerParser().parseString(string);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}else{
			// Plain names compare with EQUAL when strict and SIMILAR otherwise, using the
			// unmodified input string.
			ArenaSelector selector = ArenaSelectorType.BEST.getInstance();
			
			return new ArenaPicker(selector, new ArenaConditionGroup(Arrays.asList(
				new ArenaConditionComparative(
					ArenaConditionVariableType.NAME.getInstance(),
					strict ? ArenaConditionComparisonOperator.EQUAL : ArenaConditionComparisonOperator.SIMILAR,
					new ArenaConditionVariableValueString(str))
			)));
		}
	}
	
	public ArenaPicker parseString(String line){
		return parseBytes(line.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Parsing starts at the current position, so a reused instance must be reset first. For
	 * "%Best[...]%" the name collects "best", the group comes from the bracket, and the loop stops
	 * at the closing %. On empty input the loop never runs, so the missing-group error is thrown.
	 */
	@SneakyThrows
	public ArenaPicker parseBytes(byte[] bytes){
		final ByteArrayOutputStream name = new ByteArrayOutputStream();
		// 0 means nothing read yet, 1 means inside the enclosing %, and 2 means the closing % was
		// seen.
		int state = 0;
		byte[] complete_name = null; //names need to be ASCII
		ArenaConditionGroup group = null;
		
		// read name
		while(this.position < bytes.length){
			// Bytes outside the kept set (spaces, punctuation, non-ASCII) are dropped without
			// error, so "%be st%" yields the name "best".
			final byte b = bytes[this.position];
			
			// The opening % itself then falls through the checks below without being kept, and the
			// cursor steps past it.
			if(state == 0){
				if(b != '%')
					throw new ArenaPickerParseException("Missing first enclosing (Must start with a %)");
				
				state = 1;
				
			}else if(b == '%'){
				state = 2;
				complete_name = name.toByteArray();
				
				break;
			}
			
			// serve group
			if(b == '['){
				final ArenaConditionParser parser = new ArenaConditionParser();
				
				// The whole input is decoded again and passed with the current index, so the
				// condition parser starts reading at the '['. If several groups appear, the last
				// one wins.
				group = parser.parseGroup(new String(bytes, StandardCharsets.UTF_8), this.position);
				// One less than the condition parser's end position, so the increment at the
				// bottom of the loop lands exactly on it.
				this.position = parser.getPosition() - 1;
				
			// only 0-9, :, a-z, _ and @ are kept; A-Z gets lowercased
			}else if(
					(b >= 0x30 && b <= 0x3A) || (b >= 0x61 && b <= 0x7A) ||
					b == 0x5F || b == '@'
					)
				name.write(b);
			
			else if(b >= 'A' && b <= 'Z')
				name.write(b + ('a' - 'A'));
			
			this.position += 1;
		}
		
		// State 1 means the input ran out before a closing %.
		if(state == 1)
			throw new ArenaPickerParseException("Missing last enclosing (Must end with a %)");
		if(group == null)
			throw new ArenaPickerParseException("Missing condition group (Must have an attached condition e.g. '[status=2]')");
		
		// Keys are the lowercased ASCII name, because upper case was folded and other bytes were
		// dropped.
		final Optional<?> selectorOptional = Registries.arenaSelectors.find(new String(complete_name));
		
		if(!selectorOptional.isPresent())
			throw new ArenaPickerParseException("Unknown picker type \"" + (new String(complete_name)) + "\"");
		
		return new ArenaPicker((ArenaSelector) ((Registries.RegistryEntry<?>) selectorOptional.get()).get(), group);
	}
	
	/**
	 * Needed before reusing an instance for parseBytes or parseString.
	 */
	public void reset(){
		this.position = 0;
	}
}
