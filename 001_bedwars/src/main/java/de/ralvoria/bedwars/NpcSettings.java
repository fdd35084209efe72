/*
 * Settings for an NPC skin: a display name, empty by default, and an optional UUID that stays null
 * until setUuid sets it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.UUID;

public class NpcSettings extends SkinProperties implements SkinBuilder {
    
    public String name = "";
    @Nullable public UUID uuid;
    
    public NpcSettings(){}
    
    public NpcSettings setName(String name){
        this.name = name;
        return this;
    }
    
    public NpcSettings setUuid(@Nullable UUID uuid){
        this.uuid = uuid;
        return this;
    }

    @Override
    public SkinBuilder withName(String name){
        return this.setName(name);
    }
    
}
