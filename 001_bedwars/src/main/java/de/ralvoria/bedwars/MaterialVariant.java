package de.ralvoria.bedwars;

import java.util.Objects;

import org.bukkit.DyeColor;

/**
 * The colour of a material inside its family, e.g. (WOOL, RED) for red wool.
 */
public final class MaterialVariant {

    private final VariantType type;
    private final DyeColor color;

    public MaterialVariant(VariantType type, DyeColor color) {
        // Both fields are never null, so equals, hashCode and the getters never deal with null.
        this.type = Objects.requireNonNull(type, "type");
        this.color = Objects.requireNonNull(color, "color");
    }

    public VariantType getType() {
        return this.type;
    }

    public DyeColor getColor() {
        return this.color;
    }

    /**
     * The family this variant belongs to, to look up its other colours.
     */
    public VariantType getGroup() {
        // The family is the type itself. byColor on it gives the family's other colours.
        return this.type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof MaterialVariant))
            return false;

        final MaterialVariant other = (MaterialVariant) obj;

        return this.type == other.type && this.color == other.color;
    }

    @Override
    public int hashCode() {
        // DyeColor's enum hash is identity-based and differs between runs, so this value is not
        // fit for storing.
        return this.type.hashCode() * 31 + this.color.hashCode();
    }

    @Override
    public String toString() {
        return "MaterialVariant(type=" + this.type + ", color=" + this.color + ")";
    }
}
