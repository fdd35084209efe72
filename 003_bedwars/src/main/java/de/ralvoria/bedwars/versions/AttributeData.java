/*
 * Holds one attribute's name, base value and modifier list, and converts it to and from a
 * CompoundFlag tree. toFlag writes the keys Name, BaseValue and Modifiers, the last being a
 * ListFlag of compounds with UUID, Name, Amount and Operation. fromFlag reads those same keys
 * back, so the two methods must change together.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.flag.ByteFlag;
import de.ralvoria.bedwars.flag.CompoundFlag;
import de.ralvoria.bedwars.flag.DoubleFlag;
import de.ralvoria.bedwars.flag.FlagEntry;
import de.ralvoria.bedwars.flag.ListFlag;
import de.ralvoria.bedwars.flag.StringFlag;
import de.ralvoria.bedwars.flag.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AttributeData {

	private final String name;
	private final double baseValue;
	/**
	 * The constructor stores the caller's list directly and getModifiers returns that same list,
	 * so outside changes show up in a later toFlag.
	 */
	private final List<Modifier> modifiers;
	
	public AttributeData(String name, double baseValue, List<Modifier> modifiers){
		this.name = name;
		this.baseValue = baseValue;
		this.modifiers = modifiers;
	}
	
	public CompoundFlag toFlag(){
		CompoundFlag flag = new CompoundFlag();
		
		flag.add(new FlagEntry("Name", new StringFlag(this.name)));
		flag.add(new FlagEntry("BaseValue", new DoubleFlag(this.baseValue)));
		
		ListFlag modifierList = new ListFlag();
		for(Modifier modifier: this.modifiers){
			CompoundFlag modifierFlag = new CompoundFlag();
			
			// The UUID is written in its string form, which UUID.fromString parses back in
			// fromFlag.
			modifierFlag.add(new FlagEntry("UUID", new StringFlag(modifier.getId().toString())));
			modifierFlag.add(new FlagEntry("Name", new StringFlag(modifier.getName())));
			modifierFlag.add(new FlagEntry("Amount", new DoubleFlag(modifier.getAmount())));
			// Operation is stored as its enum ordinal in one byte, e.g. ADD_SCALAR becomes 1, so
			// reordering the Operation constants would change how stored data reads back.
			modifierFlag.add(new FlagEntry("Operation", new ByteFlag((byte) modifier.getOperation().ordinal())));
			
			modifierList.add(modifierFlag);
		}
		flag.add(new FlagEntry("Modifiers", modifierList));
		
		return flag;
	}
	
	@SuppressWarnings("unchecked")
	public static AttributeData fromFlag(CompoundFlag flag){
		String name = flag.get("Name").cast(StringFlag.class).getValue();
		double baseValue = flag.get("BaseValue").cast(DoubleFlag.class).getValue();
		List<Modifier> modifiers = new ArrayList<Modifier>();
		
		for(Value value: flag.get("Modifiers").cast(ListFlag.class).getValue()){
			// Every list element must be a CompoundFlag; any other element makes this cast throw
			// ClassCastException.
			CompoundFlag modifierFlag = (CompoundFlag) value;
			
			String uuid = modifierFlag.get("UUID").cast(StringFlag.class).getValue();
			String uuidName = modifierFlag.get("Name").cast(StringFlag.class).getValue();
			double amount = modifierFlag.get("Amount").cast(DoubleFlag.class).getValue();
			byte operation = modifierFlag.get("Operation").cast(ByteFlag.class).getValue();
			
			// The stored byte indexes Operation.values(), so only 0 to 2 work; any other value,
			// including a negative byte, throws ArrayIndexOutOfBoundsException.
			modifiers.add(new Modifier(UUID.fromString(uuid), uuidName, amount, Modifier.Operation.values()[operation]));
		}
		
		return new AttributeData(name, baseValue, modifiers);
	}
	
	public String getName() {
		return name;
	}

	public double getBaseValue() {
		return baseValue;
	}

	public List<Modifier> getModifiers() {
		return modifiers;
	}


	@SuppressWarnings("unused")
	public static class Modifier {
		
		private final UUID id;
		private final String name;
		private final double amount;
		private final Operation operation;
		
		public Modifier(UUID id, String name, double amount, Operation operation){
			this.id = id;
			this.name = name;
			this.amount = amount;
			this.operation = operation;
		}

		public UUID getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public double getAmount() {
			return amount;
		}

		public Operation getOperation() {
			return operation;
		}
		
		public static enum Operation {
			ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1;
		}
	}
}
