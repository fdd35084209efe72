// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the parser of item arguments (id[components]).
package net.minecraft.commands.arguments.item;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.DynamicOpsNBT;
import net.minecraft.nbt.MojangsonParser;
import net.minecraft.nbt.NBTBase;
import net.minecraft.resources.MinecraftKey;

public class ArgumentParserItemStack {

    private final HolderLookup.a registries;

    public ArgumentParserItemStack(HolderLookup.a registries) {
        this.registries = registries;
    }

    /** Parses an item id and its components. */
    public a a(StringReader reader) throws CommandSyntaxException {
        // Any id passes here, registered or not, while the game's parser rejects an unknown item.
        final MinecraftKey item = MinecraftKey.a(reader);
        final Map<MinecraftKey, NBTBase> components = new LinkedHashMap<>();

        if (reader.canRead() && reader.peek() == '[') {
            final MojangsonParser parser = MojangsonParser.a(DynamicOpsNBT.a);

            reader.skip();
            reader.skipWhitespace();

            while (reader.canRead() && reader.peek() != ']') {
                final MinecraftKey key = MinecraftKey.a(reader);

                reader.skipWhitespace();
                reader.expect('=');
                // A repeated component silently replaces the earlier one and stays raw NBT. The
                // game rejects repeats and decodes each value by its component type.
                components.put(key, parser.b(reader));
                reader.skipWhitespace();

                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                } else {
                    break;
                }
            }

            reader.expect(']');
        }

        return new a(item, new DataComponentPatch(components));
    }

    /** A parsed item: its id and components. */
    public static class a {

        private final MinecraftKey item;
        private final DataComponentPatch components;

        public a(MinecraftKey item, DataComponentPatch components) {
            this.item = item;
            this.components = components;
        }

        public MinecraftKey a() {
            return item;
        }

        /** The components. */
        public DataComponentPatch b() {
            return components;
        }
    }
}
