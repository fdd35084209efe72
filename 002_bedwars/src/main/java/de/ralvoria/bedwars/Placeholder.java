/*
 * Base of all placeholders: it holds a fixed identifier and leaves each subclass to say whether it
 * is arena-independent and to compute its text for a player.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public abstract class Placeholder {

    private final String identifier;

    public Placeholder(String identifier){
        this.identifier = identifier;
    }

    public abstract boolean isArenaIndependent();

    public abstract String evaluate(Player player);

    public String getIdentifier(){
        return this.identifier;
    }
}
