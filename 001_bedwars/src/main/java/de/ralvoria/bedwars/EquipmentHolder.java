/*
 * Lets a skin expose its concrete Equipment and answers the public getEquipment call with that
 * same object.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.skin.EquippableSkin;

public interface EquipmentHolder extends EquippableSkin {
    
    Equipment getEquipmentSet();
    
    @Override
    default HologramEquipment getEquipment(){
        return this.getEquipmentSet();
    }
    
}
