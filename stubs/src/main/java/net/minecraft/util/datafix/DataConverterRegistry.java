// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the data fixer of the game.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

public class DataConverterRegistry {

    /** The stand-in server writes its data in its own version only, so there is nothing to upgrade: data passes unchanged. */
    private static final DataFixer FIXER = new DataFixer() {
        @Override
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            return input;
        }
    };

    public static DataFixer a() {
        return FIXER;
    }
}
