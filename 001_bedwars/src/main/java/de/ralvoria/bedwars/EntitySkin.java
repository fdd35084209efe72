/*
 * Settings for a skin shown as a generic entity: a name, empty at first, and an entity type that
 * starts as PIG until the setters change it.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.EntityType;

public class EntitySkin extends SkinProperties implements SkinBuilder {
    
    public String name = "";
    public EntityType entityType = EntityType.PIG;
    
    public EntitySkin(){}
    
    public EntitySkin setName(String name){
        this.name = name;
        return this;
    }
    
    public EntitySkin setEntityType(EntityType type){
        this.entityType = type;
        return this;
    }

    @Override
    public SkinBuilder withName(String name){
        return this.setName(name);
    }
    
}
