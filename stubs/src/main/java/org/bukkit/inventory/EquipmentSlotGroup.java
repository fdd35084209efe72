// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory;

public final class EquipmentSlotGroup {

    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any");
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand", EquipmentSlot.HAND);
    public static final EquipmentSlotGroup OFFHAND = new EquipmentSlotGroup("offhand", EquipmentSlot.OFF_HAND);
    public static final EquipmentSlotGroup HAND = new EquipmentSlotGroup("hand", EquipmentSlot.HAND, EquipmentSlot.OFF_HAND);
    public static final EquipmentSlotGroup FEET = new EquipmentSlotGroup("feet", EquipmentSlot.FEET);
    public static final EquipmentSlotGroup LEGS = new EquipmentSlotGroup("legs", EquipmentSlot.LEGS);
    public static final EquipmentSlotGroup CHEST = new EquipmentSlotGroup("chest", EquipmentSlot.CHEST);
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head", EquipmentSlot.HEAD);
    public static final EquipmentSlotGroup ARMOR = new EquipmentSlotGroup("armor", EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD);

    private final String key;
    private final java.util.Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String key, EquipmentSlot... slots) {
        this.key = key;
        this.slots = slots.length == 0 ? java.util.EnumSet.allOf(EquipmentSlot.class) : java.util.EnumSet.of(slots[0], slots);
    }

    /** The group of that name, or null. */
    public static EquipmentSlotGroup getByName(String name) {
        for (EquipmentSlotGroup group : new EquipmentSlotGroup[] { ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR })
            if (group.key.equalsIgnoreCase(name))
                return group;
        return null;
    }

    public boolean test(EquipmentSlot slot) {
        return slots.contains(slot);
    }

    @Override
    public String toString() {
        return key;
    }
}
