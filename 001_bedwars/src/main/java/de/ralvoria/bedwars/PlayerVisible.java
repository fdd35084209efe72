/*
 * Adds health, damage and death handling to a skin by reading and writing health on its Bukkit
 * entity and sending packets to the owner's viewers. attack subtracts the damage from the current
 * health and passes the result to setHealth. setHealth clamps it, and on death sends status 3,
 * plays the death sound and schedules the owner's removal. A hit that doesn't kill sends the
 * adapter's optional packet or animation 1 and plays the damage sound. Failures are printed and
 * turned into neutral return values.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramSkin;
import de.ralvoria.bedwars.api.world.hologram.skin.DamageableSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface PlayerVisible extends HologramSkin, DamageableSkin {
    
    @Override
    Object getNMSEntity();
    Entity getBukkitEntity();
    Location getLocation();
    HologramWorld getOwner();
    
    @Override
    @Nullable VarSound getDamageSound();
    @Override
    @Nullable VarSound getDeathSound();
    
    /**
     * Returns true only when this call kills. Health is clamped between 0.01 and the entity's max
     * health, and 0.01 counts as dead. Example: with max 20, setHealth(-2) becomes 0.01 and kills,
     * while setHealth(30) becomes 20.
     */
    @Override
    default boolean setHealth(float health){
        try{
            // already died?
            if(this.getHealth() <= 0F)
                return false;
            
            if(health < 0.01D)
                health = (float) 0.01D;
            
            final Damageable damageable = (Damageable) this.getBukkitEntity();
            final float max = (float) damageable.getMaxHealth();
            
            if(health > max)
                health = max;
            
            damageable.setHealth(health);
            
            // died?
            if(health <= 0.01F){
                final Location location = this.getLocation();
                
                this.sendStatusPacket((byte) 3);
                
                if(this.getDeathSound() != null)
                    this.getDeathSound().play(location);
                
                // remove
                Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> this.getOwner().onRemove(), 40L);
                
                return true;
            }
            
            return false;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Health at or below 0.01 is reported as 0, the value setHealth leaves on death; -1 means
     * reading failed.
     */
    @Override
    default float getHealth(){
        try{
            final float health = (float) ((Damageable) this.getBukkitEntity()).getHealth();
            
            return health <= 0.01F? 0.0F: health;
        }catch(Exception ex){
            ex.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Example: with health 10, damage 4 calls setHealth(6), which returns false, so viewers get
     * the packet and the damage sound plays. The same branch runs when setHealth refused because
     * the entity was already dead.
     */
    @Override
    default void attack(float damage){
        try{
            final float curHealth = this.getHealth();
            
            if(!this.setHealth(curHealth - damage)){
                final Object packet = ServerVersion.getNmsExt().createOptionalPacket(this.getEntityId());
                
                // The adapter's optional packet is used when it returns one; otherwise animation 1
                // is sent.
                if(packet != null){
                    for(Player viewer:this.getOwner().getViewers())
                        ServerVersion.getNms().sendPacket(viewer, packet);
                }else
                    this.sendAnimation(1);
                
                if(this.getDamageSound() != null)
                    this.getDamageSound().play(this.getLocation());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    default void sendStatusPacket(byte status){
        try{
            final Object packet = ServerVersion.getNmsExt().createStatusPacket(this.getNMSEntity(), status);
            
            for(Player viewer:this.getOwner().getViewers())
                ServerVersion.getNms().sendPacket(viewer, packet);
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    default void sendAnimation(int type){
        try{
            final Object packet = ServerVersion.getNmsExt().createAnimationPacket(this.getNMSEntity(), type);
            
            for(Player viewer:this.getOwner().getViewers())
                ServerVersion.getNms().sendPacket(viewer, packet);
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
}
