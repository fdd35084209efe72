/*
 * Supplies Bukkit-API implementations for the adapter chain: the players who can see a chunk,
 * fireball steering, saving and restoring a player's attribute modifiers by namespaced key and
 * slot group, follow-range and movement-speed base values, spawn-egg material and an anvil menu.
 * Attribute snapshots go through the inherited applyAttributes and getAttributeSnapshotsWhere
 * helpers, and this class supplies only how each modifier is built or converted. The two attribute
 * setters defer to the superclass when the direct lookup throws.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.util.Vector;

public abstract class AttributeVersionAdapter2 extends ItemVersionAdapter {

    public AttributeVersionAdapter2(int version){
        super(version);
    }

    @Nullable
    @Override
    public Collection<Player> getPlayersSeeingChunk(World world, int chunkX, int chunkZ){
        // The ArrayList constructor copies the world's collection, so callers get a list they can
        // change without touching the world's own.
        return new ArrayList<>(world.getPlayersSeeingChunk(chunkX, chunkZ));
    }

    @Override
    public void setFireballDirection(Entity entity, Vector direction, double speedModifier){
        // Only fireballs have an acceleration to set, so any other entity is rejected with
        // IllegalArgumentException instead of being ignored.
        if(!(entity instanceof Fireball))
            throw new IllegalArgumentException("Entity is not a fireball");

        // The direction is cloned, so the caller's vector is left alone, and then normalized, so
        // its length is dropped and the magnitude is speedModifier × 0.1. For example, (3, 0, 4)
        // with speedModifier 2 becomes (0.6, 0, 0.8) × 0.2 = (0.12, 0, 0.16).
        final double multiplier = 0.1D;

        ((Fireball) entity).setAcceleration(
                direction.clone()
                        .normalize()
                        .multiply(speedModifier * multiplier)
        );
    }

    @Override
    public void applyAttributeSnapshots(Player player, List<AttributeData> attributes){
        // The callback gets each stored KeyModifier together with the matching AttributeInstance
        // and rebuilds it as a Bukkit AttributeModifier on that instance.
        applyAttributes(player, attributes, AttributeData.Modifier2.KeyModifier.class, (modifier, instance) -> {
            // getByName gives null for a name it does not know, and the modifier then applies in
            // any slot.
            EquipmentSlotGroup slot = EquipmentSlotGroup.getByName(modifier.getEquipmentSlotGroup());

            // default
            if(slot == null)
                slot = EquipmentSlotGroup.ANY;

            // The key text is parsed by NamespacedKey.fromString and the operation is mapped by
            // its enum name. Stored operation names must match Bukkit's
            // AttributeModifier.Operation constants, or valueOf throws.
            instance.addModifier(
                    new AttributeModifier(
                            NamespacedKey.fromString(modifier.getKey()),
                            modifier.getAmount(),
                            AttributeModifier.Operation.valueOf(modifier.getOperation().name()),
                            slot
                    )
            );
        });
    }

    @Override
    public List<AttributeData> getAttributeSnapshots(Player player){
        // Only modifiers whose key is in the allowed set from getAttributeSnapshotsWhere are kept.
        // Each becomes a KeyModifier with key, amount, operation and slot group stored in the form
        // applyAttributeSnapshots reads back.
        return getAttributeSnapshotsWhere(player, ((mod, allowedKeys) -> allowedKeys.contains(getKeyOf(mod))), (mod) -> {
            return new AttributeData.Modifier2.KeyModifier(
                    getKeyOf(mod).toString(), mod.getAmount(), AttributeData.Modifier2.Operation.valueOf(mod.getOperation().name()),
                    mod.getSlotGroup().toString()
            );
        });
    }

    // utility
    @Override
    public void setFollowRange(Entity entity, double value){
        // A non-Attributable entity, or a runtime without this attribute constant, throws inside
        // the try, and the superclass implementation then runs. An entity that lacks the attribute
        // gets null and is left as it is.
        try {
            final AttributeInstance attr = ((Attributable) entity).getAttribute(Attribute.FOLLOW_RANGE);

            if(attr != null)
                attr.setBaseValue(value);
        } catch(Throwable e){
            super.setFollowRange(entity, value);
        }
    }

    @Override
    public void setMovementSpeed(Entity entity, double value){
        // Same lookup, null check and fallback as setFollowRange, applied to movement speed.
        try {
            final AttributeInstance attr = ((Attributable) entity).getAttribute(Attribute.MOVEMENT_SPEED);

            if(attr != null)
                attr.setBaseValue(value);
        } catch(Throwable e){
            super.setMovementSpeed(entity, value);
        }
    }

    @Override
    public ItemStack setSpawnEggType(ItemStack item, EntityType type){
        // A type with no spawn egg gives null, and the item then keeps its material. The same
        // stack is returned, changed in place.
        if(Bukkit.getItemFactory().getSpawnEgg(type) != null)
            item.setType( Bukkit.getItemFactory().getSpawnEgg(type) );

        return item;
    }

    @Override
    public Inventory openAnvilGui(AnvilGUI gui, Player player){
        // Slot 0 gets the inherited anvil input item before the view is opened. The view's top
        // inventory is returned so the caller can track the GUI.
        final AnvilView view = (AnvilView) MenuType.ANVIL.create(player, gui.getTitle());
        final AnvilInventory anvil = view.getTopInventory();

        view.setItem(0, createAnvilInputItem(gui));

        player.openInventory((InventoryView) view);

        return anvil;
    }

}
