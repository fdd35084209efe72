/*
 * Adds damage, death, sound, scoreboard and item hooks on top of NmsHandler. Damage and death
 * events are built with a generic DamageSource and fall back to the superclass builders if that
 * API throws. Seeded sounds play in the MASTER category. The item NBT accessors and the tag
 * conversion methods throw UnsupportedOperationException. initObjective, adaptObject and
 * adaptEntityObject are no-op defaults that return their input unchanged.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Objective;

public abstract class ItemVersionAdapter extends NmsHandler {

    public ItemVersionAdapter(int version){
        super(version);
    }

    public void initObjective(Objective objective){}
    public Object adaptObject(Object original, int originalVersion){ return original; }
    public Object adaptEntityObject(EntityType forEntity, Object original, int originalVersion){ return original; }

    @Override
    public EntityDamageEvent createDamageEvent(Player player, EntityDamageEvent.DamageCause cause, double damage){
        try {
            // Catching Throwable also covers linkage errors, so a runtime without DamageSource or
            // this four-argument constructor falls back to the superclass event.
            final DamageSource source = DamageSource.builder(DamageType.GENERIC).build();

            return new EntityDamageEvent(player, cause, source, damage);
        } catch(Throwable e){
            return super.createDamageEvent(player, cause, damage);
        }
    }

    @Override
    public PlayerDeathEvent createPlayerDeathEvent(Player player){
        try {
            // The event has no drops, zero dropped experience and a message built from the display
            // name, so a display name X gives "X was killed!".
            return new PlayerDeathEvent(player, DamageSource.builder(DamageType.GENERIC).build(), Collections.emptyList(), 0, player.getDisplayName() + " was killed!");
        } catch(Throwable e){
            return super.createPlayerDeathEvent(player);
        }
    }

    @Override
    public void playSound(Player player, Location loc, Sound sound, float volume, float pitch, long seed){
        // Always uses the MASTER category, and the seed is passed to Bukkit unchanged.
        player.playSound(loc, sound, SoundCategory.MASTER, volume, pitch, seed);
    }

    @Override
    public void playCustomSound(Player player, Location loc, String key, float volume, float pitch, long seed){
        player.playSound(loc, key, SoundCategory.MASTER, volume, pitch, seed);
    }

    @Nullable
    @Override
    public String getHurtSoundName(Entity entity){
        // The cast needs a LivingEntity, and other entities throw ClassCastException. A null hurt
        // sound gives null, and any other sound gives the toString of its key from the inherited
        // getKeyOf.
        final Sound sound = ((LivingEntity) entity).getHurtSound();

        if(sound == null)
            return null;

        return getKeyOf(sound).toString();
    }

    @Nullable
    @Override
    public String getDeathSoundName(Entity entity){
        // Same as getHurtSoundName, but for the death sound.
        final Sound sound = ((LivingEntity) entity).getDeathSound();

        if(sound == null)
            return null;

        return getKeyOf(sound).toString();
    }

    @Override
    public void setMotd(String name){
        Bukkit.setMotd(name);
    }

    @Override
    public boolean allowItemConsume(PlayerItemConsumeEvent e){
        // Uses the hand the event reports, so only main-hand consumption passes.
        return e.getHand() == EquipmentSlot.HAND;
    }

    @Override
    public CompoundTag2 getItemNbt(ItemStack is){
        // Both NBT accessors always throw UnsupportedOperationException, so callers cannot rely on
        // them at this level.
        throw new UnsupportedOperationException("Mojang removed NBT for items");
    }

    @Override
    public String getItemData(ItemStack is){
        throw new UnsupportedOperationException("Mojang removed NBT for items");
    }

    @Nullable
    public CompoundTag2 itemToCompound(ItemStack is){
        // These four conversion methods are not overrides and always throw here, so there is no
        // superclass fallback.
        throw new UnsupportedOperationException("Only with 1.20.5+");
    }

    public ItemStack compoundToItem(CompoundTag2 tag){
        throw new UnsupportedOperationException("Only with 1.20.5+");
    }

    public ItemStack applyItemTag(ItemStack is, String tag){
        throw new UnsupportedOperationException("Only with 1.20.5+");
    }

    @Nullable
    public String getItemTag(ItemStack is){
        throw new UnsupportedOperationException("Only with 1.20.5+");
    }

    /**
     * size is passed through as given, null included. Any Throwable from the call is caught and
     * dropped, so the method always returns normally.
     */
    public void setMaxStackSize(ItemMeta im, @Nullable Integer size){
        try {
            im.setMaxStackSize(size);
        } catch(Throwable e){
        }
    }

}
