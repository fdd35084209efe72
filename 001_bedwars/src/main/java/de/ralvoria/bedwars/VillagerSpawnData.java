/*
 * Settings for a villager skin: a name, a profession number and a baby flag that starts false.
 */
package de.ralvoria.bedwars;

import java.util.concurrent.ThreadLocalRandom;

public class VillagerSpawnData extends SkinProperties implements SkinBuilder {
    
    public String name = "";
    /**
     * Picked at random from 0 to 15 when the object is created, unless setProfession replaces it.
     */
    public int profession = ThreadLocalRandom.current().nextInt(16);
    public boolean baby = false;
    
    public VillagerSpawnData(){}
    
    public VillagerSpawnData setName(String name){
        this.name = name;
        return this;
    }
    
    public VillagerSpawnData setProfession(int profession){
        this.profession = profession;
        return this;
    }

    @Override
    public SkinBuilder withName(String name){
        return this.setName(name);
    }
    
}
