package de.ralvoria.bedwars;

import java.util.List;

/**
 * Settings for text holograms. Both visible and persistent default to true.
 */
public class HologramSettings extends SkinProperties {
    
    public String[] lines;
    public boolean centered;
    public boolean visible = true;
    public boolean persistent = true;
    
    public HologramSettings(){}
    
    public HologramSettings setLines(String... lines){
        // The caller's varargs array is stored by reference, not copied.
        this.lines = lines;
        return this;
    }
    
    public HologramSettings setLines(List<String> lines){
        // The list is copied, so later changes to it don't affect these settings.
        this.lines = lines.stream().toArray(String[]::new);
        return this;
    }
    
    public HologramSettings setCentered(boolean centered){
        this.centered = centered;
        return this;
    }
    
    public HologramSettings setVisible(boolean visible){
        this.visible = visible;
        return this;
    }
    
    public HologramSettings setPersistent(boolean persistent){
        this.persistent = persistent;
        return this;
    }
    
}
