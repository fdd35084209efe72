// Stand-in for the Minecraft server internals of 1.21 R1 (net.minecraft, Spigot names), compile-only: a stack of items; a(server registries, compound) gives the stack itself (the shared stand-in keeps the newest meanings).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.resources.MinecraftKey;

/**
 * Pairs an item and a changeable count with two component stores: the NBT patch that codec b
 * encodes and parses, and a typed map written by set and read by a(type, def). The typed map never
 * reaches the encoded form, so its values are gone after a round trip.
 */
public class ItemStack {

    /** The empty stack. */
    public static final ItemStack l = new ItemStack(null, 0);

    /** The codec: {id, count, components}. */
    public static final Codec<ItemStack> b = new Codec<ItemStack>() {

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            // A null item, a count of zero or below, or the air key all make f() true, so l and
            // any stack set to count 0 cannot be encoded.
            if (input.f())
                return DataResult.error("Empty item stack");

            // A prefix that is not a compound, null included, leads to a fresh compound; a
            // compound prefix is written through whatever its l() returns.
            final NBTTagCompound tag = prefix instanceof NBTTagCompound ? ((NBTTagCompound) prefix).l() : new NBTTagCompound();

            tag.a("id", input.item.key().toString());
            // The count is written even when it is 1; parse falls back to 1 only when this entry
            // is absent or is not an NBTTagInt.
            tag.a("count", input.count);

            if (!input.components.e())
                tag.a("components", input.components.toTag());

            // The compound is cast to the caller's T without consulting ops, so T must be an NBT
            // type or a ClassCastException surfaces at the caller.
            return DataResult.success((T) tag);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof NBTTagCompound))
                return DataResult.error("Not a compound: " + input);

            final NBTTagCompound tag = (NBTTagCompound) input;

            if (!(tag.a("id") instanceof NBTTagString))
                return DataResult.error("No item id: " + tag);

            // orElse(null) sends an unregistered key into the null check below, so every
            // successful parse carries a non-null item.
            final Item item = BuiltInRegistries.g.<Item>b(MinecraftKey.a(((NBTTagString) tag.a("id")).k())).orElse(null);

            if (item == null)
                return DataResult.error("Unknown item: " + tag.a("id"));

            // A compound holding only id parses to a stack of 1; a stored count of 0 or less is
            // kept as is, and f() then calls the stack empty.
            final int count = tag.a("count") instanceof NBTTagInt ? ((NBTTagInt) tag.a("count")).h() : 1;
            final Map<MinecraftKey, NBTBase> components = new LinkedHashMap<>();

            // Component tags are copied one by one, so the stack shares no NBT with the input
            // compound.
            for (String key : tag.n("components").e())
                components.put(MinecraftKey.a(key), tag.n("components").a(key).copy());

            final ItemStack stack = new ItemStack(item, count);

            stack.b(new DataComponentPatch(components));
            return DataResult.success(stack);
        }
    };

    private final Item item;
    private int count;
    /**
     * b swaps in a new patch instead of mutating this one, so a reference taken earlier from a()
     * or d() keeps the old entries.
     */
    private DataComponentPatch components = DataComponentPatch.a;
    private final Map<DataComponentType<?>, Object> typedComponents = new HashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** Whether the stack is empty. */
    public boolean f() {
        // The null check has to come first, since item.key() would throw on l.
        return item == null || count <= 0 || item.key().a().equals("air");
    }

    /** The item. */
    public Item h() {
        return item;
    }

    /** The count. */
    public int M() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The components that differ from the item's defaults. */
    public DataComponentPatch a() {
        return components;
    }

    /** The components that differ from the item's defaults. */
    public DataComponentPatch d() {
        return components;
    }

    /** Applies the components. */
    public void b(DataComponentPatch patch) {
        // The patch's entries overwrite equal keys: {x:1, y:2} with {y:3} becomes {x:1, y:3}.
        // Merging never drops a key.
        final Map<MinecraftKey, NBTBase> merged = new LinkedHashMap<>(components.components());

        merged.putAll(patch.components());
        components = new DataComponentPatch(merged);
    }

    /** The attribute modifiers of the item in that slot (older versions; the stand-in's items have none). */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.AttributeBase, net.minecraft.world.entity.ai.attributes.AttributeModifier> a(net.minecraft.world.entity.EnumItemSlot slot) {
        // Each call builds a new empty multimap, whatever the slot, so changes to it never touch
        // the stack.
        return com.google.common.collect.HashMultimap.create();
    }

    /** The component's value, or the default. */
    @SuppressWarnings("unchecked")
    public <T> T a(DataComponentType<T> type, T def) {
        // def comes back only when the type has no entry; a type explicitly set to null returns
        // null.
        return (T) typedComponents.getOrDefault(type, def);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        typedComponents.put(type, value);
    }

    @Override
    public String toString() {
        return f() ? "ItemStack[empty]" : "ItemStack[" + count + " " + item + components + "]";
    }

    public static <T> T save(Object... args) {
        return null;
    }
    public static net.minecraft.nbt.NBTTagCompound getTag(Object... args) {
        return null;
    }
    public static <T> T setTag(Object... args) {
        return null;
    }
    public static net.minecraft.world.item.Item g(Object... args) {
        return null;
    }
    public static <T> T H(Object... args) {
        return null;
    }
    public static boolean e(Object... args) {
        return false;
    }
    public static net.minecraft.nbt.NBTTagCompound u(Object... args) {
        return null;
    }
    public static <T> T c(Object... args) {
        return null;
    }
    public static net.minecraft.nbt.NBTTagCompound t(Object... args) {
        return null;
    }
    /**
     * j refers to the same object as l, so comparing by identity against either one matches.
     */
    public static ItemStack j = l;
    public static net.minecraft.nbt.NBTTagCompound v(Object... args) {
        return null;
    }
    public static <T> T I(Object... args) {
        return null;
    }
    public static net.minecraft.nbt.NBTTagCompound s(Object... args) {
        return null;
    }
    public static <T> T L(Object... args) {
        return null;
    }

    /**
     * Java picks a varargs overload only when no fixed-arity a or b applies, so a call with
     * exactly a registry and a tag lands on the methods below.
     */
    public static <T> T a(Object... args) {
        return null;
    }

    public static <T> T b(Object... args) {
        return null;
    }

    /** Reads a stack from NBT, if it holds one. */
    public static java.util.Optional<ItemStack> a(net.minecraft.core.HolderLookup.a registries, NBTBase tag) {
        // result() maps a failed parse to an empty Optional and discards the error message.
        return b.parse(net.minecraft.nbt.DynamicOpsNBT.a, tag).result();
    }

    /** Reads a stack from a compound with the server's registries; an empty compound gives no stack. */
    public static ItemStack a(net.minecraft.core.IRegistryCustom registries, net.minecraft.nbt.NBTTagCompound tag) {
        // If tag.j() is true, this returns null without parsing. Otherwise the cast to NBTBase
        // sends the call to the Optional overload rather than recursing into this method, and a
        // failed parse likewise ends as null.
        return tag.j() ? null : a(registries, (NBTBase) tag).orElse(null);
    }
}
