/*
 * Settings for a text hologram: its lines plus centered, shifted and small flags, all set through
 * chained setters.
 */
package de.ralvoria.bedwars;

import java.util.List;

/**
 * Settings for text holograms. Both shifted and small default to true.
 */
public class HologramSettings extends SkinProperties {
    
    public String[] lines;
    /**
     * centered starts false.
     */
    public boolean centered;
    public boolean shifted = true;
    public boolean small = true;
    
    public HologramSettings(){}
    
    /**
     * Keeps the passed array itself, while the List version copies the items into a new array.
     */
    public HologramSettings setLines(String... lines){
        this.lines = lines;
        return this;
    }
    
    public HologramSettings setLines(List<String> lines){
        this.lines = lines.stream().toArray(String[]::new);
        return this;
    }
    
    public HologramSettings setCentered(boolean centered){
        this.centered = centered;
        return this;
    }
    
    public HologramSettings setShifted(boolean shifted){
        this.shifted = shifted;
        return this;
    }
    
    public HologramSettings setSmall(boolean small){
        this.small = small;
        return this;
    }
    
}
