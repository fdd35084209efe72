// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an equipment slot.
package net.minecraft.world.entity;

public enum EnumItemSlot {
    MAINHAND("mainhand"),
    OFFHAND("offhand"),
    FEET("feet"),
    LEGS("legs"),
    CHEST("chest"),
    HEAD("head"),
    BODY("body"),
    SADDLE("saddle"),
    a("mainhand");

    private final String name;

    EnumItemSlot(String name) {
        this.name = name;
    }

    /** The slot of that name. */
    public static EnumItemSlot a(String name) {
        for (EnumItemSlot slot : values()) {
            if (slot.name.equals(name))
                return slot;
        }

        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }
}
