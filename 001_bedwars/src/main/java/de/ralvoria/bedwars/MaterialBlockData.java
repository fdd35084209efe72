/*
 * Describes a block as a material plus a legacy data byte. It can place itself, print itself as
 * text, compare itself with other block data or with a placed block, and produce a dyed copy.
 * Instances come from the constructors, from fromBlock, or from fromString, which reads a
 * material[:data] string.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.PersistentBlockData;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class MaterialBlockData implements PersistentBlockData {

    private final Material material;
    private final byte data;

    public MaterialBlockData(Material material) {
        this(material, (byte) 0);
    }

    public MaterialBlockData(Material material, byte data) {
        this.material = material;
        this.data = data;
    }

    // ******************
    // * PUBLIC METHODS *
    // ******************

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public void place(Block block, boolean applyPhysics) {
        block.setTypeIdAndData(material.getId(), data, applyPhysics);
    }

    @Override
    public String getAsString() {
        // Data 0 is left out, so a plain block prints only its material name; any other value adds
        // ":" and the number.
        return MaterialUtil.toName(material) + (data != 0 ? ":" + data : "");
    }

    @Override
    public boolean matches(final PersistentBlockData data) {
        // Only another MaterialBlockData can match, and only when both material and data are
        // equal.
        if (!(data instanceof MaterialBlockData))
            return false;

        final MaterialBlockData o = (MaterialBlockData) data;

        return this.material == o.material && this.data == o.data;
    }

    @Override
    public boolean matches(final Block block) {
        return this.material == block.getType() && this.data == block.getData();
    }

    @Override
    public PersistentBlockData getDyedData(DyeColor color) {
        final MaterialMapping mat = MaterialMapping.findByMaterial(material, ItemKind.BLOCK);
        // A material with no block mapping is returned unchanged instead of being dyed.
        if (mat == null)
            return this;

        // has variant?
        if (mat.getVariant() == null)
            return this; // no variant? no data

        final ItemStack itemStack = ItemFactory.create(mat.getVariant().getGroup().byColor(color));

        // The dyed item's type and durability become the new material and data; the cast narrows
        // durability to a byte.
        return new MaterialBlockData(itemStack.getType(), (byte) itemStack.getDurability());
    }

    // ****************
    // * STATIC UTILS *
    // ****************

    @Nullable
    public static MaterialBlockData fromString(final String raw) {
        final String[] split = raw.split(":");

        final Material material = MaterialUtil.parseMaterial(split[0]);

        if (material == null)
            return null;

        byte data = 0;

        // When the data part is missing or NumberUtil.isByte rejects it, data stays 0. Segments
        // after the second are ignored, so "WOOL:5:x" gives data 5.
        if (split.length >= 2 && NumberUtil.isByte(split[1]))
            data = Byte.parseByte(split[1]);

        return new MaterialBlockData(MaterialUtil.toBlockMaterial(material), data);
    }

    public static MaterialBlockData fromBlock(final Block block) {
        return new MaterialBlockData(block.getType(), block.getData());
    }
}
