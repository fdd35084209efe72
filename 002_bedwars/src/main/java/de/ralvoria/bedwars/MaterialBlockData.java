/*
 * Describes a block as a legacy Material plus one data byte, and implements the
 * PersistentBlockData operations on that pair. These cover placing it, comparing it with other
 * data or a world block, printing it and recoloring it. fromString reads the same "name:data" form
 * that getAsString writes, where a data value of 0 is left out.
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

    public MaterialBlockData(final Material material) {
        this(material, (byte) 0);
    }

    public MaterialBlockData(final Material material, final byte data) {
        this.material = material;
        this.data = data;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public void place(final Block block, final boolean sendUpdate) {
        block.setTypeIdAndData(this.material.getId(), this.data, sendUpdate);
    }

    @Override
    public String getAsString() {
        // For example, data 3 prints as the lowercase name followed by ":3", while data 0 prints
        // the name alone.
        return MaterialNames.getLowerCaseName(this.material) + (this.data != 0 ? ":" + this.data : "");
    }

    @Override
    public boolean matches(final PersistentBlockData obj) {
        // Only another MaterialBlockData can match, and only when both material and data are
        // equal.
        if (!(obj instanceof MaterialBlockData))
            return false;

        final MaterialBlockData block = (MaterialBlockData) obj;

        return this.material == block.material && this.data == block.data;
    }

    @Override
    public boolean matches(final Block block) {
        return this.material == block.getType() && this.data == block.getData();
    }

    @Override
    public PersistentBlockData getDyedData(final DyeColor color) {
        // Recoloring goes through the versioned material table in the block category; without an
        // entry or a variant, the same instance is returned unchanged.
        final VersionedMaterial material = VersionedMaterial.fromMaterial(this.material, ItemCategory.BLOCK);

        // there are no data variants or null
        if (material == null || material.getVariant() == null)
            return this;

        // The colored item's type and durability are reused as the new block material and data
        // byte.
        final ItemStack item = ItemFactory.create(material.getVariant().getItem().getColored(color));

        return new MaterialBlockData(item.getType(), (byte) item.getDurability());
    }

    @Nullable
    public static MaterialBlockData fromString(final String s) {
        final String[] split = s.split(":");
        Material material = MaterialNames.parseMaterial(split[0]);

        if (material == null)
            return null;

        byte data = 0;

        // For "wool:14" data becomes 14; if the part after the colon is rejected by
        // NumberUtil.isByte it silently stays 0, and segments after a second colon are ignored.
        if (split.length >= 2 && NumberUtil.isByte(split[1]))
            data = Byte.parseByte(split[1]);

        material = MaterialNames.toBlockMaterial(material);

        return new MaterialBlockData(material, data);
    }

    public static MaterialBlockData fromBlock(final Block block) {
        return new MaterialBlockData(block.getType(), block.getData());
    }
}
