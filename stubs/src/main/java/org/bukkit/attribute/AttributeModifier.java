// Stand-in for the Bukkit API (no registry here serves it): an attribute modifier, as data.
package org.bukkit.attribute;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier implements org.bukkit.Keyed {

    private final UUID uuid;
    private final String name;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this(uuid, name, amount, operation, EquipmentSlotGroup.ANY);
    }

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation, EquipmentSlot slot) {
        // Ignores the slot argument and always stores EquipmentSlotGroup.ANY in this stub, whereas
        // Bukkit converts the slot to its group.
        this(uuid, name, amount, operation, EquipmentSlotGroup.ANY);
    }

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.uuid = uuid;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
        this.slot = slot;
    }

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this(UUID.nameUUIDFromBytes(key.toString().getBytes()), key.getKey(), amount, operation, slot);
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public EquipmentSlotGroup getSlotGroup() {
        return slot;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AttributeModifier))
            return false;
        final AttributeModifier o = (AttributeModifier) obj;
        return uuid.equals(o.uuid) && Objects.equals(name, o.name) && amount == o.amount && operation == o.operation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name, amount, operation);
    }

    public enum Operation {
        ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
    }
}
