/*
 * Base for server-side display entities that are shown to players through packets. It keeps the
 * current, spawn and saving locations, the entity id and server-side object, and an optional small
 * text hologram that floats above the entity and carries its custom name. Subclasses supply
 * showing, hiding, per-viewer updates and metadata refresh. The methods here loop over the owner's
 * viewers, then pass the same call on to the linked hologram.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramSkin;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public abstract class AbstractHologramSkin<T extends SkinProperties> implements HologramSkin {
    
    private HologramImpl hologram;
    protected HologramWorld owner;
    /**
     * location follows every teleport, spawnLocation stays a copy of the constructor's location,
     * and savingLocation follows a teleport only when asked to be overwritten.
     */
    protected Location location, spawnLocation, savingLocation;
    
    // skin data
    protected int entityId;
    /**
     * Set by subclasses; setLocation, getBukkitEntity and the packet builders all act on nmsEntity
     * and entityId.
     */
    protected Object nmsEntity;
    
    // custom name
    private String customName;
    /**
     * Text hologram shown above this skin for its custom name. It is null whenever customName is
     * null, and is shown, hidden and moved along with this skin.
     */
    private HolographicSkin linkedHologram;
    
    /**
     * The spawn and saving locations are clones, so later changes to the passed Location object
     * reach only location.
     */
    public AbstractHologramSkin(HologramWorld owner, Location location){
        this.owner = owner;
        this.location = location;
        this.spawnLocation = location.clone();
        this.savingLocation = location.clone();
    }
    
    // abstract methods
    public abstract EntityKind getKind();
    public abstract float getWidth();
    public abstract float getHeight();
    public abstract void applySettings(T settings);
    protected abstract void showTo(Player p);
    protected abstract void hideFrom(Player p);
    public abstract void updateFor(Player p, boolean onlyLooking);
    protected abstract void refreshMetadata();
    
    public World getWorld(){
        return this.location.getWorld();
    }
    
    @Override
    public HologramSkinType getType(){
        return this.hologram.getSkinType();
    }
    
    @Override
    public Object getNMSEntity(){
        return this.nmsEntity;
    }
    
    /**
     * Converts through the version adapter; if that throws, the trace is printed and null is
     * returned instead of an exception.
     */
    public Entity getBukkitEntity(){
        try{
            return ServerVersion.getNmsExt().toBukkitEntity(this.nmsEntity);
        }catch(Exception ex){
            ex.printStackTrace();
            
            return null;
        }
    }
    
    /**
     * Shows this skin, then the linked hologram, which repeats the call for its own link, so the
     * whole chain appears for the player; hideFromWithLinked walks the chain the same way.
     */
    public void showToWithLinked(Player p){
        this.showTo(p);
        
        // handle linked hologram
        if(this.linkedHologram != null)
            this.linkedHologram.showToWithLinked(p);
    }
    
    public void hideFromWithLinked(Player p){
        this.hideFrom(p);
        
        // handle linked hologram
        if(this.linkedHologram != null)
            this.linkedHologram.hideFromWithLinked(p);
    }
    
    public List<Player> getViewers(){
        return this.owner.getViewers();
    }
    
    public void teleport(Location l){
        this.teleport(l, true);
    }
    
    /**
     * Moves the skin and pushes the change to each current viewer; exceptions are printed, not
     * thrown. With overwriteSavingLocation false, savingLocation keeps its old value.
     */
    public void teleport(Location l, boolean overwriteSavingLocation){
        final boolean changedPosition = l.getX() != this.location.getX()
                || l.getY() != this.location.getY()
                || l.getZ() != this.location.getZ();
        // onlyTurned means x, y, z and pitch are all unchanged, so at most the yaw differs.
        // Example: going from yaw 0 to yaw 90 on the same spot gives true, and each viewer gets
        // updateFor(viewer, true); any pitch or position change gives false.
        final boolean onlyTurned = !changedPosition && l.getPitch() == this.location.getPitch();
        
        if(onlyTurned && l.getYaw() == this.location.getYaw())
            return; // nothing changed
        
        try{
            this.setLocation(l, overwriteSavingLocation);
            this.refreshMetadata();
            
            // After the viewers are updated, the linked hologram moves only if x, y or z changed,
            // to getHeight() - 0.18 above the new spot. A height of 2.0 puts it 1.82 up; a pure
            // turn leaves it in place.
            for(Player viewer:this.getViewers())
                this.updateFor(viewer, onlyTurned);
            
            // adjust hologram position
            if(this.linkedHologram != null && changedPosition)
                this.linkedHologram.teleport(l.clone().add(0, this.getHeight() - 0.18f, 0));
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Stores the given Location object itself, and as savingLocation when asked, then moves the
     * server-side entity. No viewer is told here; teleport does that next.
     */
    protected void setLocation(Location l, boolean overwriteSavingLocation){
        this.location = l;
        
        if(overwriteSavingLocation)
            this.savingLocation = l;
        
        ServerVersion.getNmsExt().moveEntity(this.nmsEntity, l);
    }
    
    public @Nullable String getCustomName(){
        return this.customName;
    }
    
    /**
     * Does nothing when the name is unchanged, with null handled on both sides. The name is not
     * put on the entity; NumberFormatter.splitNewlines cuts it into the linked hologram's lines.
     */
    public void setCustomName(@Nullable String customName){
        if((this.customName == null && customName == null)
                || (this.customName != null && this.customName.equals(customName)))
            return;
        
        this.customName = customName;
        
        // Clearing the name hides the linked chain from each current viewer before the hologram is
        // dropped.
        if(customName == null){
            this.getViewers().forEach(this.linkedHologram::hideFromWithLinked);
            this.linkedHologram = null;
        }else{
            final String[] lines = NumberFormatter.splitNewlines(customName);
            
            // For the first name, a small hologram is made at the same offset teleport uses; later
            // names only replace its lines.
            if(this.linkedHologram == null){
                final HologramSettings settings = new HologramSettings();
                settings.setLines(lines);
                settings.setSmall(true);
                
                this.linkedHologram = new HolographicSkin(this.owner,
                        this.location.clone().add(0D, this.getHeight() - 0.18F, 0D));
                this.linkedHologram.applySettings(settings);
            }else{
                this.linkedHologram.setLines(lines);
            }
        }
    }
    
    /**
     * Writes a name straight onto the entity rather than into the linked hologram. Null only hides
     * the name and leaves the old text set.
     */
    protected void applyCustomName(@Nullable String customName){
        final Entity entity = this.getBukkitEntity();
        
        if(customName == null){
            entity.setCustomNameVisible(false);
        }else{
            // an empty name is replaced by a blank one
            if(customName.isEmpty())
                customName = " ";
            
            entity.setCustomName(customName);
            entity.setCustomNameVisible(true);
        }
    }
    
    public void sendMetadata(Player p){
        ServerVersion.getNms().sendPacket(p, this.createMetadataPacket());
    }
    
    public Object createMetadataPacket(){
        return ServerVersion.getNmsExt().createMetadataPacket(this.nmsEntity, this.entityId);
    }
    
    /**
     * The packet is built from the current state first. On minor versions below 15,
     * refreshMetadata runs after that, and the earlier packet goes to each viewer.
     */
    public void updateBukkitMetadata(){
        try{
            final Object packet = this.createMetadataPacket();
            
            if(ServerVersion.getCurrentHandler().getMinorVersion() < 15)
                this.refreshMetadata();
            
            for(Player viewer:this.getViewers())
                ServerVersion.getNms().sendPacket(viewer, packet);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    public void runLater(Runnable r){
        this.owner.runSync(r);
    }
    
    protected static Object createDestroyPacket(int entityId){
        return ServerVersion.getNmsExt().createDestroyPacket(entityId);
    }
    
    /**
     * Only a non-null name is copied; a source without a name leaves this skin's name and linked
     * hologram as they are.
     */
    public void copyFrom(AbstractHologramSkin<?> skin){
        if(skin.customName != null)
            this.setCustomName(skin.customName);
    }
    
    public HologramImpl getHologramImpl(){
        return this.hologram;
    }
    
    public void setHologramImpl(HologramImpl hologram){
        this.hologram = hologram;
    }
    
    public HologramWorld getOwner(){
        return this.owner;
    }
    
    public void setOwner(HologramWorld owner){
        this.owner = owner;
    }
    
    public Location getLocation(){
        return this.location;
    }
    
    public Location getSpawnLocation(){
        return this.spawnLocation;
    }
    
    public Location getSavingLocation(){
        return this.savingLocation;
    }
    
    @Override
    public int getEntityId(){
        return this.entityId;
    }
    
    @Override
    public HologramEntity getHologram(){
        return this.getHologramImpl();
    }
    
}
