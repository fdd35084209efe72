/*
 * Holds one attribute's name, base value and modifier list, and turns it into a compound tag and
 * back. Saving writes Name, BaseValue and a Modifiers list, with each modifier writing its own
 * compound. Loading reads the same keys and hands each list element to Modifier2.fromNbt. That
 * method picks the modifier class from the keys it finds, creates an empty instance, then calls
 * load to fill it. In each subclass, toNbt and load first call the AbstractModifier version for
 * Amount and Operation, then add or read their own keys.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
public class AttributeData {

	private final String name;
	private final double baseValue;
	private final List<Modifier2> modifiers;

	/**
	 * Builds a lazy stream over the modifier list, so only the modifiers that are instances of the
	 * given class are yielded, already cast; for example, KeyModifier.class skips every
	 * UuidModifier.
	 */
	public <T extends Modifier2> Iterator<T> modifiersOfType(final Class<T> modifierClass){
		return modifiers.stream()
				.filter(modifierClass::isInstance)
				.map(modifierClass::cast)
				.iterator();
	}

	public CompoundTag2 toNbt(){
		final CompoundTag2 tag = new CompoundTag2();

		tag.addEntry(new CompoundEntry("Name", new ItemIdTag(name)));
		tag.addEntry(new CompoundEntry("BaseValue", new DoubleTag2(baseValue)));

		final ListTag list = new ListTag();

		for(final Modifier2 modifier: modifiers)
			list.addElement(modifier.toNbt());

		tag.addEntry(new CompoundEntry("Modifiers", list));

		return tag;
	}

	public static AttributeData fromNbt(final CompoundTag2 tag){
		final String name = tag.getEntry("Name").as(ItemIdTag.class).getValue();
		final double baseValue = tag.getEntry("BaseValue").as(DoubleTag2.class).getValue();
		final List<Modifier2> modifiers = new ArrayList<>();

		// Each element of the Modifiers list is cast to CompoundTag2, so a list holding any other
		// tag kind fails with a ClassCastException.
		for(final Tag<?> modifierTag: tag.getEntry("Modifiers").as(ListTag.class).getValue())
			modifiers.add(Modifier2.fromNbt((CompoundTag2) modifierTag));

		return new AttributeData(name, baseValue, modifiers);
	}

	public interface Modifier2 {

		CompoundTag2 toNbt();

		void load(final CompoundTag2 tag);

		static Modifier2 fromNbt(final CompoundTag2 tag){
			final Modifier2 modifier;

			// UUID is checked before Key, so a tag holding both becomes a UuidModifier; a tag
			// holding neither is rejected.
			if(tag.getEntry("UUID") != null)
				modifier = new UuidModifier();
			else if(tag.getEntry("Key") != null)
				modifier = new KeyModifier();
			else throw new UnsupportedOperationException("Unknown attribute modifier type");

			// The no-argument constructors leave every field unset until this load call fills
			// them.
			modifier.load(tag);

			return modifier;
		}

		@Getter
		@NoArgsConstructor
		@AllArgsConstructor
		abstract class AbstractModifier implements Modifier2 {

			private double amount;
			private Operation operation;

			@Override
			public CompoundTag2 toNbt(){
				final CompoundTag2 tag = new CompoundTag2();

				tag.addEntry(new CompoundEntry("Amount", new DoubleTag2(amount)));
				// Operation is stored as its ordinal, so ADD_NUMBER is written as 0, ADD_SCALAR as
				// 1 and MULTIPLY_SCALAR_1 as 2.
				tag.addEntry(new CompoundEntry("Operation", new ByteTag2((byte) operation.ordinal())));

				return tag;
			}

			@Override
			public void load(final CompoundTag2 tag){
				amount = tag.getEntry("Amount").as(DoubleTag2.class).getValue();
				// The stored byte is used directly as an index into the constants, so a value
				// outside 0 to 2 throws an ArrayIndexOutOfBoundsException.
				operation = Operation.values()[tag.getEntry("Operation").as(ByteTag2.class).getValue()];
			}
		}

		@Getter
		class UuidModifier extends AbstractModifier {

			private UUID id;
			private String name;

			public UuidModifier(){}

			public UuidModifier(final UUID id, final String name, final double value, final Operation operation) {
				super(value, operation);

				this.id = id;
				this.name = name;
			}

			@Override
			public CompoundTag2 toNbt(){
				final CompoundTag2 tag = super.toNbt();

				// The id is written as its text form, and load parses it back with
				// UUID.fromString.
				tag.addEntry(new CompoundEntry("UUID", new ItemIdTag(id.toString())));
				tag.addEntry(new CompoundEntry("Name", new ItemIdTag(name)));

				return tag;
			}

			@Override
			public void load(final CompoundTag2 tag){
				super.load(tag);

				this.id = UUID.fromString(tag.getEntry("UUID").as(ItemIdTag.class).getValue());
				this.name = tag.getEntry("Name").as(ItemIdTag.class).getValue();
			}
		}

		@Getter
		class KeyModifier extends AbstractModifier {

			private String key;
			private String equipmentSlotGroup;

			public KeyModifier(){}

			public KeyModifier(final String name, final double value, final Operation operation, final String equipmentSlotGroup) {
				super(value, operation);

				this.key = name;
				this.equipmentSlotGroup = equipmentSlotGroup;
			}

			@Override
			public CompoundTag2 toNbt(){
				final CompoundTag2 tag = super.toNbt();

				tag.addEntry(new CompoundEntry("Key", new ItemIdTag(key)));
				tag.addEntry(new CompoundEntry("EquipmentSlotGroup", new ItemIdTag(equipmentSlotGroup)));

				return tag;
			}

			@Override
			public void load(final CompoundTag2 tag){
				super.load(tag);

				this.key = tag.getEntry("Key").as(ItemIdTag.class).getValue();
				this.equipmentSlotGroup = tag.getEntry("EquipmentSlotGroup").as(ItemIdTag.class).getValue();
			}
		}

		/**
		 * Reordering these constants would change what existing saved Operation bytes mean.
		 */
		enum Operation {
			ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1;
		}
	}
}
