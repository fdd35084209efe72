/*
 * Lists each kind of hologram skin with the skin class that implements it and the settings class
 * it is configured with. It also converts between these kinds and the public HologramSkinType.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum EntityKind {
    
    ARMOR_STAND(ArmorStandSkin2.class, ArmorStandSkin.class),
    HOLOGRAM(HolographicSkin.class, HologramSettings.class),
    HOLOGRAM_STATS(HologramStatsSkin.class, HologramSettings.class),
    NPC(NPCSkin.class, NpcSettings.class),
    NPC_SELF(NPCSelfSkin.class, NpcSettings.class),
    VILLAGER(VillagerHologram.class, VillagerSpawnData.class),
    LIVING(LivingEntitySkin.class, EntitySkin.class),
    ;
    
    public final Class<? extends AbstractHologramSkin<?>> skinClass;
    public final Class<? extends SkinProperties> dataClass;
    
    EntityKind(Class<? extends AbstractHologramSkin<?>> skinClass, Class<? extends SkinProperties> dataClass){
        this.skinClass = skinClass;
        this.dataClass = dataClass;
    }
    
    /**
     * Creates empty settings through the settings class's public no-argument constructor; any
     * reflection failure is rethrown unchecked.
     */
    public SkinProperties createData(){
        try{
            return this.dataClass.getConstructor().newInstance();
        }catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * HOLOGRAM_STATS and NPC_SELF fold into HOLOGRAM and NPC, so the round trip loses them:
     * NPC_SELF becomes HologramSkinType.NPC, and fromHologramSkinType turns that back into NPC.
     */
    public HologramSkinType toHologramSkinType(){
        switch(this){
            case ARMOR_STAND: return HologramSkinType.ARMOR_STAND;
            case HOLOGRAM: return HologramSkinType.HOLOGRAM;
            case HOLOGRAM_STATS: return HologramSkinType.HOLOGRAM;
            case NPC_SELF: return HologramSkinType.NPC;
            case NPC: return HologramSkinType.NPC;
            case VILLAGER: return HologramSkinType.VILLAGER;
            case LIVING: return HologramSkinType.LIVING;
        }
        
        throw new SecurityException("Missing support for "+this.name());
    }
    
    /**
     * Compares classes by identity, so a subclass of a listed skin class matches nothing and null
     * is returned.
     */
    public static @Nullable EntityKind fromSkinClass(Class<? extends AbstractHologramSkin<?>> skinClass){
        for(EntityKind kind:values()){
            if(kind.skinClass == skinClass)
                return kind;
        }
        
        return null;
    }
    
    /**
     * Each type maps to its base kind, never to HOLOGRAM_STATS or NPC_SELF; a type with no case
     * throws.
     */
    public static EntityKind fromHologramSkinType(HologramSkinType skinType){
        switch(skinType){
            case ARMOR_STAND: return ARMOR_STAND;
            case HOLOGRAM: return HOLOGRAM;
            case NPC: return NPC;
            case VILLAGER: return VILLAGER;
            case LIVING: return LIVING;
        }
        
        throw new SecurityException("Missing support for "+skinType.name());
    }
    
}
