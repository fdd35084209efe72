/*
 * Holds one attribute's name, base value and modifier list, and converts them to and from a
 * compound tag tree. serialize writes the keys Name, BaseValue and Modifiers. Each modifier
 * becomes a compound of UUID and Name strings, an Amount double and an Operation byte. deserialize
 * reads exactly those keys and tag types back, so a change to one side must be mirrored in the
 * other.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AttributeData {

    private final String name;
    private final double baseValue;
    /**
     * Kept as the list passed to the constructor, and getModifiers hands out that same list, so
     * callers share it.
     */
    private final List<Modifier2> modifiers;

    public AttributeData(final String name, final double baseValue, final List<Modifier2> modifiers) {
        this.name = name;
        this.baseValue = baseValue;
        this.modifiers = modifiers;
    }

    public CompoundTag2 serialize() {
        final CompoundTag2 tag = new CompoundTag2();

        tag.addEntry(new CompoundEntry("Name", new ItemIdTag(this.name)));
        tag.addEntry(new CompoundEntry("BaseValue", new DoubleTag2(this.baseValue)));

        final ListTag list = new ListTag();

        for (final Modifier2 mod: this.modifiers) {
            final CompoundTag2 modTag = new CompoundTag2();

            // Stored as the UUID's text form; deserialize parses it with UUID.fromString, which
            // throws IllegalArgumentException on malformed text.
            modTag.addEntry(new CompoundEntry("UUID", new ItemIdTag(mod.getId().toString())));
            modTag.addEntry(new CompoundEntry("Name", new ItemIdTag(mod.getName())));
            modTag.addEntry(new CompoundEntry("Amount", new DoubleTag2(mod.getAmount())));
            // The operation is saved as its enum ordinal, e.g. MULTIPLY_SCALAR_1 becomes 2, and
            // read back by indexing Operation.values(), so the order of the constants in Operation
            // is part of the stored format.
            modTag.addEntry(new CompoundEntry("Operation", new ByteTag2((byte) mod.getOperation().ordinal())));

            list.addElement(modTag);
        }

        tag.addEntry(new CompoundEntry("Modifiers", list));
        return tag;
    }

    public static AttributeData deserialize(final CompoundTag2 tag) {
        final String name = tag.getEntry("Name").as(ItemIdTag.class).getValue();
        final double baseValue = tag.getEntry("BaseValue").as(DoubleTag2.class).getValue();
        final List<Modifier2> modifiers = new ArrayList<>();

        for (final Tag v: tag.getEntry("Modifiers").as(ListTag.class).getValue()) {
            // Every list element is cast to a compound, matching what serialize writes; any other
            // element type raises ClassCastException.
            final CompoundTag2 modTag = (CompoundTag2) v;

            final String uuidStr = modTag.getEntry("UUID").as(ItemIdTag.class).getValue();
            final String modName = modTag.getEntry("Name").as(ItemIdTag.class).getValue();
            final double amount = modTag.getEntry("Amount").as(DoubleTag2.class).getValue();
            final byte operation = modTag.getEntry("Operation").as(ByteTag2.class).getValue();

            // A stored byte outside 0 to 2 makes the values() lookup throw
            // ArrayIndexOutOfBoundsException.
            modifiers.add(new Modifier2(UUID.fromString(uuidStr), modName, amount, Modifier2.Operation.values()[operation]));
        }

        return new AttributeData(name, baseValue, modifiers);
    }

    public String getName() {
        return this.name;
    }

    public double getBaseValue() {
        return this.baseValue;
    }

    public List<Modifier2> getModifiers() {
        return modifiers;
    }


    public static class Modifier2 {

        private final UUID uuid;
        private final String modifierName;
        private final double amount;
        private final Operation operation;

        public Modifier2(final UUID uuid, final String modifierName, final double amount, final Operation operation) {
            this.uuid = uuid;
            this.modifierName = modifierName;
            this.amount = amount;
            this.operation = operation;
        }

        public UUID getId() {
            return uuid;
        }

        public String getName() {
            return modifierName;
        }

        public double getAmount() {
            return amount;
        }

        public Operation getOperation() {
            return operation;
        }


        public enum Operation {

            ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
        }
    }
}
