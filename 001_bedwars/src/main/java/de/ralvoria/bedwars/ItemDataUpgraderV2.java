/*
 * Upgrades stored item, entity and hologram NBT to the value held in currentVersion by handing
 * each piece to the update call with a DataConverterTypes field. updateHologramEntity resolves the
 * "type" key, rewriting it when only an updated form is found in registry e, then finds the
 * block-entity key for the hologram and converts a tagged copy. buildItemStack wraps raw tag data
 * into a stack compound and sends it down upgradeItemStack and upgradeItemStackData. That last
 * method ends with a pass over each entry of "components", and parseComponentString reads a
 * bracketed component list into a compound, failing with IllegalStateException on any parse error.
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

class ItemDataUpgraderV2 {

    /**
     * Works on itemData in place and returns the same object; a missing type, an unresolvable key,
     * a missing hologram or a target that is not an ITileEntity each end the method early with
     * only the changes made so far.
     */
    NBTTagCompound updateHologramEntity(final NBTTagCompound itemData, final int version) {
        @SuppressWarnings("deprecation")
        final NBTTagString type = (NBTTagString) itemData.a("type");
        
        if (type == null) {
            return itemData;
        }

        final int currentVersion = SharedConstants.b().d().c();
        MinecraftKey typeId = MinecraftKey.a(type.k());
        Optional<?> entityTypeOpt = BuiltInRegistries.e.b(typeId);
        
        // An unknown key gets one retry: the key string goes through update with type E from
        // version to currentVersion. "type" is rewritten only if the result is found in registry
        // e; otherwise itemData is returned as read.
        if (!entityTypeOpt.isPresent()) {
            Dynamic<NBTBase> typeDynamic = new Dynamic(DynamicOpsNBT.a, NBTTagString.a(typeId.toString()));
            typeDynamic = DataConverterRegistry.a().update(
                DataConverterTypes.E, typeDynamic, version, currentVersion);
            
            typeId = MinecraftKey.a(typeDynamic.getValue().p_().get());
            entityTypeOpt = BuiltInRegistries.e.b(typeId);
            
            if (!entityTypeOpt.isPresent()) {
                return itemData;
            }
            
            itemData.a("type", typeDynamic.getValue());
        }

        final NBTTagCompound hologram = (NBTTagCompound) itemData.a("hologram");
        
        // The ITileEntity test guards the cast to Block further down.
        if (hologram == null || !(entityTypeOpt.get() instanceof ITileEntity)) {
            return itemData;
        }

        // If j.d is false for the key, the first j.s() entry whose a accepts the block's m() state
        // decides the key, which is read back with j.b. When there is no match, the hologram stays
        // unconverted.
        if (!BuiltInRegistries.j.d(typeId)) {
            final IBlockData blockState = ((Block) entityTypeOpt.get()).m();
            typeId = BuiltInRegistries.j.s()
                .filter(beType -> beType.a(blockState))
                .findFirst()
                .map(beType -> BuiltInRegistries.j.b((TileEntityTypes<?>) beType))
                .orElse(null);
            
            if (typeId == null) {
                return itemData;
            }
        }

        // The converter needs an "id" to pick its rules, so one is added to l() of the hologram
        // before update with type s. The converted compound replaces "hologram" with that id still
        // in it.
        final NBTTagCompound copy = hologram.l();
        copy.a("id", typeId.toString());

        final Dynamic<NBTBase> hologramDynamic = new Dynamic(DynamicOpsNBT.a, copy);
        itemData.a("hologram", DataConverterRegistry.a().update(
            DataConverterTypes.s, hologramDynamic, version, currentVersion).getValue());

        return itemData;
    }

    /**
     * The Bukkit key, for example "minecraft:pig", is set as "id" before update with type D so
     * that entity's rules apply; an "id" already in data is replaced.
     */
    NBTTagCompound updateEntityData(EntityType entityType, NBTTagCompound data, final int version) {
        final int currentVersion = SharedConstants.b().d().c();
        Dynamic<NBTBase> dynamic = new Dynamic(DynamicOpsNBT.a, data).set(
            "id", new Dynamic(DynamicOpsNBT.a, NBTTagString.a(entityType.getKey().toString())));

        dynamic = DataConverterRegistry.a().update(DataConverterTypes.D, dynamic, version, currentVersion);
        return (NBTTagCompound) dynamic.getValue();
    }

    /**
     * Count is cast to byte: 64 stays 64, while 300 wraps to 44.
     */
    NBTTagCompound buildItemStack(final NBTTagCompound data, final String id, final int count) {
        final NBTTagCompound nbt = new NBTTagCompound();
        nbt.a("id", id);
        nbt.a("Count", (byte) count);
        nbt.a("tag", data);
        return upgradeItemStack(nbt);
    }

    /**
     * Always treats the input as written at 3818.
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
        final int currentVersion = SharedConstants.b().d().c();
        final Dynamic<NBTBase> dynamic = new Dynamic(DynamicOpsNBT.a, nbt);
        final NBTTagCompound out = (NBTTagCompound) DataConverterRegistry.a().update(
            DataConverterTypes.t, dynamic, dataVersion, currentVersion).getValue();
        
        // The per-component pass runs only when the converted result has a "components" entry, and
        // it writes back into that compound.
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
     * Each entry is converted on its own: its key is attached as "id" so update with type w knows
     * which component it is, r("id") is applied to the result, and the result goes back under the
     * same key. For example, key "minecraft:bar" holding {v:2} is sent as {v:2,
     * id:"minecraft:bar"}. Every converted value is cast to NBTTagCompound.
     */
    void upgradeComponentEntries(final NBTTagCompound components, final int dataVersion) {
        final int currentVersion = SharedConstants.b().d().c();

        for (final String componentId : components.e()) {
            final Dynamic<NBTBase> dynamic = new Dynamic(DynamicOpsNBT.a, components.a(componentId))
                .set("id", new Dynamic(DynamicOpsNBT.a, NBTTagString.a(componentId)));
            final NBTTagCompound upgraded = (NBTTagCompound) DataConverterRegistry.a()
                .update(DataConverterTypes.w, dynamic, 3819, currentVersion).getValue();

            upgraded.r("id");
            components.a(componentId, upgraded);
        }
    }

    /**
     * Accepts input such as [minecraft:a=1, !minecraft:b]. Entries marked '!' are parsed only to
     * advance the reader and leave nothing behind, and other entries are stored under their key
     * string. An entry without a following comma ends the loop and ']' must come next; "[]" yields
     * an empty compound and a trailing comma before ']' is tolerated. Brigadier syntax errors and
     * any other exception are rethrown as IllegalStateException.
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
                    
                    // Type code 8 is a string tag. Text that starts with {" and ends with } is
                    // handed to parser.b once more, and its result is stored instead of the raw
                    // text.
                    if (value.b() == 8) {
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
