// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a living entity (attributes, effects, equipment).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.effect.MobEffectList;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

public class EntityLiving extends Entity {

    private final Map<Holder<AttributeBase>, AttributeModifiable> attributes = new HashMap<>();
    private final Map<Holder<MobEffectList>, Integer> effects = new HashMap<>();
    private final Map<EnumItemSlot, ItemStack> equipment = new HashMap<>();

    public EntityLiving(EntityTypes<?> type, World level) {
        super(type, level);
        au().define(new DataWatcherObject<>(8), (byte) 0); // hand states
        au().define(new DataWatcherObject<>(9), 20F); // health
        au().define(new DataWatcherObject<>(10), java.util.Collections.emptyList()); // effect particles
        au().define(new DataWatcherObject<>(11), false); // effects ambient
        au().define(new DataWatcherObject<>(12), 0); // arrows
        au().define(new DataWatcherObject<>(13), 0); // stingers
        au().define(new DataWatcherObject<>(14), Optional.empty()); // sleeping position
    }

    /** The attribute instance, created with the attribute's default value. */
    public AttributeModifiable attribute(Holder<AttributeBase> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeModifiable::new);
    }

    /** The value of the attribute with its modifiers. */
    public double i(Holder<AttributeBase> attribute) {
        return attribute(attribute).f();
    }

    /** Whether the effect is active. */
    public boolean d(Holder<MobEffectList> effect) {
        return effects.containsKey(effect);
    }

    public Map<Holder<MobEffectList>, Integer> getEffects() {
        return effects;
    }

    /** The item in the main hand. */
    public ItemStack ed() {
        return getEquipment(EnumItemSlot.MAINHAND);
    }

    /** The item in that slot. */
    public ItemStack getEquipment(EnumItemSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.l);
    }

    public void setItemSlot(EnumItemSlot slot, ItemStack item) {
        equipment.put(slot, item);
    }

    /** Mounts the passenger on this entity. */
    public void a(Entity passenger, int seat) {
        passenger.startRiding(this);
    }

    /** Whether this entity stands on the ground. */
    public boolean aK() {
        return isOnGround();
    }

    /** Whether this entity is on a ladder or vine. */
    public boolean eV() {
        // Always false in this stub; the server checks the block at the entity's feet for ladders,
        // vines and other climbable blocks.
        return false;
    }

    /** Whether this entity is in water. */
    public boolean bm() {
        // Always false in this stub, where the server reports whether the entity is touching
        // water.
        return false;
    }

    /** Whether this entity sprints (shared flag 3). */
    public boolean cm() {
        return (au().a(am) & (1 << 3)) != 0;
    }

    public static <T> T receive(Object... args) {
        return null;
    }
    public static <T> T dG(Object... args) {
        return null;
    }

    /** Whether the effect is active (older names). */
    public boolean a(Holder<MobEffectList> effect) {
        return d(effect);
    }

    public boolean b(Holder<MobEffectList> effect) {
        return d(effect);
    }
}
