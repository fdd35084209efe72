/*
 * Keeps the items a display entity wears in each slot and shows them to the skin's viewers through
 * equipment packets. setItem updates the map and at once sends only the changed slot to current
 * viewers. sendTo gives one player the full set from a packet array that is built lazily and
 * cached until the next change. items and cachedPackets are each guarded by their own synchronized
 * blocks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.HologramSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Equipment implements HologramEquipment {
    
    private final AbstractHologramSkin<?> skin;
    private final Map<HologramEquipment.Slot, ItemStack> items = new EnumMap<>(HologramEquipment.Slot.class);
    /**
     * Packets for the whole set, or null when they must be rebuilt; cleared by each supported-slot
     * change and by copyFrom.
     */
    private final AtomicReference<Object[]> cachedPackets = new AtomicReference<>();
    
    public Equipment(AbstractHologramSkin<?> skin){
        this.skin = skin;
    }
    
    @Override
    public void setItem(Slot slot, @Nullable ItemStack stack){
        // An AIR stack counts as an empty slot, so it is removed rather than stored.
        if(stack != null && stack.getType() == Material.AIR)
            stack = null;
        
        
        // Returns early when nothing changed, that is when clearing an empty slot or putting a
        // stack equal to the previous one.
        synchronized(this.items){
            if(stack == null){
                if(this.items.remove(slot) == null)
                    return;
            }else if(stack.equals(this.items.put(slot, stack)))
                return; // didn't change
        }
        
        // only care about supported slots
        if(!slot.isSupported())
            return;
        
        // reset cache
        synchronized(this.cachedPackets){
            this.cachedPackets.set(null);
        }
        
        // send packets
        final List<Player> viewers = this.skin.getViewers();
        
        // Viewers get only the changed slot, and a cleared slot is sent as AIR so the old item
        // disappears. Unsupported slots are still stored above, but they are never sent and don't
        // clear the cache.
        if(!viewers.isEmpty()){
            final Object[] packets = ServerVersion.getNms().createEquipmentPackets(
                    this.skin.getEntityId(),
                    Collections.singletonMap(slot, stack != null? stack: new ItemStack(Material.AIR)));
            
            for(Object packet:packets)
                for(Player viewer:viewers)
                    ServerVersion.getNms().sendPacket(viewer, packet);
        }
    }
    
    @Override
    public @Nullable ItemStack getItem(Slot slot){
        synchronized(this.items){
            return this.items.get(slot);
        }
    }
    
    /**
     * Builds an empty array when no item is stored, otherwise packets for all stored slots;
     * callers hold the cachedPackets lock.
     */
    private void refreshCache(){
        if(this.cachedPackets.get() != null)
            return;
        
        synchronized(this.items){
            if(this.items.isEmpty())
                this.cachedPackets.set(new Object[0]);
            else
                this.cachedPackets.set(ServerVersion.getNms().createEquipmentPackets(
                        this.skin.getEntityId(),
                        this.items));
        }
    }
    
    /**
     * Holding the cachedPackets lock across the rebuild and the send stops a concurrent reset from
     * clearing the array between the two steps.
     */
    public void sendTo(Player p){
        synchronized(this.cachedPackets){
            this.refreshCache();
            
            for(Object packet:this.cachedPackets.get())
                ServerVersion.getNms().sendPacket(p, packet);
        }
    }
    
    /**
     * Replaces this set with the other's items and clears the cache, but sends nothing; players
     * get the new set on their next sendTo. Copying from itself is skipped because the clear would
     * otherwise empty the map.
     */
    public void copyFrom(Equipment equipment){
        if(this == equipment)
            return;
        
        synchronized(this.items){
            synchronized(equipment.items){
                this.items.clear();
                this.items.putAll(equipment.items);
            }
        }
        synchronized(this.cachedPackets){
            this.cachedPackets.set(null);
        }
    }
    
    public AbstractHologramSkin<?> getOwner(){
        return this.skin;
    }
    
    @Override
    public HologramSkin getSkin(){
        return this.getOwner();
    }
    
}
