/*
 * Brings older item-related NBT forward by passing each piece through the update call, from a
 * source version up to the value the code stores as currentVersion. updateHologramEntity first
 * settles the stored "type" key and then converts the attached "hologram" compound under the
 * block-entity key it resolves. updateEntityData does the same for entity data tagged with a
 * Bukkit entity key. buildItemStack assembles a stack compound and hands it to upgradeItemStack,
 * which runs upgradeItemStackData from the fixed source 3818. That method then walks any
 * "components" compound through upgradeComponentEntries, while parseComponentString turns
 * bracketed key=value text into a compound.
 */
package de.ralvoria.bedwars;

import com.mojang.brigadier.StringReader;
import com.mojang.serialization.Dynamic;

import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.DynamicOpsNBT;
import net.minecraft.nbt.MojangsonParser;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.util.datafix.DataConverterRegistry;
import net.minecraft.util.datafix.fixes.DataConverterTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ITileEntity;
import net.minecraft.world.level.block.entity.TileEntityTypes;
import net.minecraft.world.level.block.state.IBlockData;

import org.bukkit.entity.EntityType;

class ItemDataUpgraderV1 {

    /**
     * Changes itemData in place and returns the same compound; every early exit returns it with
     * only the changes made up to that point.
     */
    NBTTagCompound updateHologramEntity(final NBTTagCompound itemData, final int version) {
        final NBTTagString type = (NBTTagString) itemData.a("type");

        // With no "type" key there is nothing to resolve.
        if (type == null)
            return itemData;

        final int currentVersion = SharedConstants.b().a().b();
        MinecraftKey typeName = MinecraftKey.a(type.k());
        Optional<?> entityOptional = BuiltInRegistries.e.b(typeName);

        // When registry e has no entry for the stored key, the key string goes through update with
        // type F from version to currentVersion and is looked up again. The rewritten string is
        // stored back only if that second lookup succeeds, so an unknown key is left as it was.
        if (!entityOptional.isPresent()) {
            final Dynamic<NBTBase> typeString = new Dynamic<>(DynamicOpsNBT.a, NBTTagString.a(typeName.toString()));
            final Dynamic<NBTBase> updatedType = DataConverterRegistry.a().update(DataConverterTypes.F, typeString, version, currentVersion);
            final String newType = updatedType.getValue().p_().get();

            typeName = MinecraftKey.a(newType);
            entityOptional = BuiltInRegistries.e.b(typeName);

            if (!entityOptional.isPresent()) {
                return itemData;
            } else {
                itemData.a("type", updatedType.getValue());
            }
        }

        final NBTTagCompound hologramData = (NBTTagCompound) itemData.a("hologram");

        // Only a looked-up object implementing ITileEntity gets its hologram converted; the cast
        // to Block below relies on this test.
        if (hologramData == null || !(entityOptional.get() instanceof ITileEntity))
            return itemData;

        // When j.d is false for the type key, the key is derived instead: the block's m() state is
        // tested against each j.s() entry, and the first one whose a(state) holds supplies the key
        // through j.b. If none matches, the hologram is left alone.
        if (!BuiltInRegistries.j.d(typeName)) {
            final IBlockData blockState = ((Block) entityOptional.get()).m();
            final Optional<TileEntityTypes<?>> types = BuiltInRegistries.j
                .s()
                .filter(tileEntityType -> tileEntityType.a(blockState))
                .findFirst();

            typeName = types.map(tileEntityType -> BuiltInRegistries.j.b(tileEntityType)).orElse(null);

            if (typeName == null)
                return itemData;
        }

        // The converter picks its rules from "id", so the resolved key is written onto l() of the
        // hologram before update with type t. The converted result then replaces the "hologram"
        // entry with its "id" still present.
        final NBTTagCompound copy = hologramData.l();

        copy.a("id", typeName.toString());

        final Dynamic<NBTBase> updatedHologram = DataConverterRegistry.a().update(
            DataConverterTypes.t, new Dynamic<>(DynamicOpsNBT.a, copy), version, currentVersion);

        itemData.a("hologram", updatedHologram.getValue());
        return itemData;
    }

    /**
     * Sets the Bukkit key of entityType, for example "minecraft:zombie", as "id" so the update
     * with type E applies that entity's rules; any "id" already in data is replaced in the
     * dynamic.
     */
    NBTTagCompound updateEntityData(EntityType entityType, NBTTagCompound data, final int version) {
        final int currentVersion = SharedConstants.b().a().b();
        Dynamic<NBTBase> dynamic = new Dynamic<>(DynamicOpsNBT.a, data);

        dynamic = dynamic.set("id", new Dynamic<>(DynamicOpsNBT.a, NBTTagString.a(entityType.getKey().toString())));
        dynamic = DataConverterRegistry.a().update(DataConverterTypes.E, dynamic, version, currentVersion);

        return (NBTTagCompound) dynamic.getValue();
    }

    /**
     * count is narrowed to a byte, so values above 127 wrap: 200 is stored as -56. data becomes
     * the "tag" entry as given.
     */
    NBTTagCompound buildItemStack(final NBTTagCompound data, final String id, final int count) {
        final NBTTagCompound nbt = new NBTTagCompound();

        nbt.a("id", id);
        nbt.a("Count", (byte) count);
        nbt.a("tag", data);

        return upgradeItemStack(nbt);
    }

    /**
     * The source version is fixed at 3818, whatever actually produced the NBT.
     */
    NBTTagCompound upgradeItemStack(final NBTTagCompound nbt) {
        return upgradeItemStackData(nbt, 3818);
    }

    /**
     * Upgrades any given item data.
     * @param nbt the item stack NBT
     * @param dataVersion the data version the NBT was written with
     * @return The upgraded NBT
     */
    NBTTagCompound upgradeItemStackData(final NBTTagCompound nbt, final int dataVersion) {
        final int currentVersion = SharedConstants.b().a().b();
        final Dynamic<NBTBase> dynamic = new Dynamic<>(DynamicOpsNBT.a, nbt);
        final Dynamic<NBTBase> updatedDynamic = DataConverterRegistry.a().update(DataConverterTypes.u, dynamic, dataVersion, currentVersion);
        final NBTTagCompound out = (NBTTagCompound) updatedDynamic.getValue();

        // The per-component pass runs only when the converted result has a "components" entry, and
        // upgradeComponents writes its results back into the compound it is handed.
        if (out.b("components")) {
            final NBTTagCompound components = (NBTTagCompound) out.m("components").get();

            upgradeComponents(components);
        }

        return out;
    }

    /**
     * Upgrades the data components of a given item.
     * @param components NBT object describing the components
     */
    void upgradeComponents(final NBTTagCompound components) {
        upgradeComponentEntries(components, 3819);
    }

    /**
     * Each compound-valued entry is tagged with its own key as "id" so the update with type x
     * knows which component it is. r("id") is then applied and the result is put back under the
     * same key. For example, {"minecraft:foo": {a:1}} is sent as {a:1, id:"minecraft:foo"} and
     * stored again under "minecraft:foo". Entries that are not compounds are skipped.
     */
    void upgradeComponentEntries(final NBTTagCompound components, final int dataVersion) {
        final int currentVersion = SharedConstants.b().a().b();

        for (final String componentId : components.e()) {
            final NBTBase value = components.a(componentId);

            if (!(value instanceof NBTTagCompound))
                continue;

            final Dynamic<NBTBase> dynamic = new Dynamic<>(DynamicOpsNBT.a, value)
                .set("id", new Dynamic<>(DynamicOpsNBT.a, NBTTagString.a(componentId)));
            final Dynamic<NBTBase> updatedDynamic = DataConverterRegistry.a()
                .update(DataConverterTypes.x, dynamic, 3819, currentVersion);
            final NBTTagCompound upgraded = (NBTTagCompound) updatedDynamic.getValue();

            upgraded.r("id");
            components.a(componentId, upgraded);
        }
    }

    /**
     * Reads text of the form [key=value, !key, ...]. A key after '!' is parsed only to move the
     * reader past it, while key=value pairs are stored under the key's string form. The loop stops
     * at the first entry not followed by a comma, after which ']' is required; a comma right
     * before ']' is accepted because the loop re-checks for ']'. "[]" gives an empty compound, and
     * any failure, such as a missing '=' or ']', is rethrown as IllegalStateException.
     */
    NBTTagCompound parseComponentString(final String components) {
        try {
            final NBTTagCompound tag = new NBTTagCompound();
            final MojangsonParser  parser = MojangsonParser .a(DynamicOpsNBT.a);
            final StringReader reader = new StringReader(components);

            reader.expect('[');
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == '!') {
                    reader.skip();
                    // Removed component
                    MinecraftKey.a(reader);
                    reader.skipWhitespace();
                } else {
                    // Extended component
                    final MinecraftKey key = MinecraftKey.a(reader);
                    reader.skipWhitespace();
                    reader.expect('=');
                    reader.skipWhitespace();

                    NBTBase value = parser .b(reader);

                    // A string value shaped like a JSON object, such as {"text":"hi"}, is passed
                    // through parser.b a second time, and that result is stored instead of the raw
                    // text.
                    if (value.b() == 8) { // STRING
                        final String string = value.p_().get();
                        if (string.startsWith("{\"") && string.endsWith("}")) { // JSON_STRING
                            value =  parser .b(new StringReader(string));
                        }
                    }

                    tag.a(key.toString(), value);

                    reader.skipWhitespace();
                }

                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                } else {
                    break;
                }
            }
            reader.expect(']');

            return tag;
        } catch (final Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
