// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a block entity (data kept with a block).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.level.storage.TagValueInput;

public class TileEntity {

    private NBTTagCompound data = new NBTTagCompound();

    /** The data, with the id and position. */
    public NBTTagCompound b(HolderLookup.a registries) {
        // Loaded data only; the server adds id and position.
        return data.l();
    }

    /** Loads the data. */
    public void c(TagValueInput input) {
        this.data = input.tag().l();
    }

    public static <T> T save(Object... args) {
        return null;
    }
    public static <T> T load(Object... args) {
        return null;
    }
    public static <T> T d(Object... args) {
        return null;
    }
    public static <T> T m(Object... args) {
        return null;
    }
    public static <T> T a(Object... args) {
        return null;
    }
    public static <T> T o(Object... args) {
        return null;
    }
}
