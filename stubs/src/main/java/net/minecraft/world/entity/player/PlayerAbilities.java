// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a player's abilities (flying, building, speeds).
package net.minecraft.world.entity.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagFloat;

public class PlayerAbilities {

    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    public float flyingSpeed = 0.05F, walkingSpeed = 0.1F;

    /** The abilities as values. */
    public a c() {
        return new a(invulnerable, flying, mayfly, instabuild, mayBuild, flyingSpeed, walkingSpeed);
    }

    /** Sets the abilities from values. */
    public void a(a packed) {
        invulnerable = packed.invulnerable;
        flying = packed.flying;
        mayfly = packed.mayfly;
        instabuild = packed.instabuild;
        mayBuild = packed.mayBuild;
        flyingSpeed = packed.flyingSpeed;
        walkingSpeed = packed.walkingSpeed;
    }

    /** The abilities as values, with their codec. */
    public static class a {

        public static final Codec<a> a = new Codec<a>() {

            // This stub ignores ops and prefix and always returns an NBTTagCompound. A Codec from
            // the public serialization library builds its output through the given DynamicOps, so
            // it can write formats other than NBT.
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(a input, DynamicOps<T> ops, T prefix) {
                final NBTTagCompound tag = new NBTTagCompound();

                tag.a("invulnerable", input.invulnerable);
                tag.a("flying", input.flying);
                tag.a("mayfly", input.mayfly);
                tag.a("instabuild", input.instabuild);
                tag.a("mayBuild", input.mayBuild);
                tag.a("flySpeed", input.flyingSpeed);
                tag.a("walkSpeed", input.walkingSpeed);
                return DataResult.success((T) tag);
            }

            // Parsing here also ignores ops and fails on anything but an NBTTagCompound. A library
            // Codec instead reads the input through the given DynamicOps.
            @Override
            public <T> DataResult<a> parse(DynamicOps<T> ops, T input) {
                if (!(input instanceof NBTTagCompound))
                    return DataResult.error("Not a compound: " + input);

                final NBTTagCompound tag = (NBTTagCompound) input;

                return DataResult.success(new a(flag(tag, "invulnerable", false), flag(tag, "flying", false), flag(tag, "mayfly", false),
                        flag(tag, "instabuild", false), flag(tag, "mayBuild", true),
                        number(tag, "flySpeed", 0.05F), number(tag, "walkSpeed", 0.1F)));
            }
        };

        final boolean invulnerable, flying, mayfly, instabuild, mayBuild;
        final float flyingSpeed, walkingSpeed;

        public a(boolean invulnerable, boolean flying, boolean mayfly, boolean instabuild, boolean mayBuild, float flyingSpeed, float walkingSpeed) {
            this.invulnerable = invulnerable;
            this.flying = flying;
            this.mayfly = mayfly;
            this.instabuild = instabuild;
            this.mayBuild = mayBuild;
            this.flyingSpeed = flyingSpeed;
            this.walkingSpeed = walkingSpeed;
        }

        private static boolean flag(NBTTagCompound tag, String key, boolean def) {
            final NBTBase value = tag.a(key);

            return value instanceof NBTTagByte ? ((NBTTagByte) value).j() != 0 : def;
        }

        private static float number(NBTTagCompound tag, String key, float def) {
            final NBTBase value = tag.a(key);

            return value instanceof NBTTagFloat ? ((NBTTagFloat) value).l() : def;
        }
    }

    public static <T> T b(Object... args) {
        return null;
    }

    /** Writes the abilities (older versions). */
    public void a(NBTTagCompound tag) {
        a.a.encodeStart(null, c()).result().ifPresent(encoded -> tag.a("abilities", (NBTBase) encoded));
    }

    /** Reads the abilities (older versions). */
    public void b(NBTTagCompound tag) {
        if (tag.a("abilities") != null)
            a.a.parse(null, tag.a("abilities")).result().ifPresent(this::a);
    }
}
