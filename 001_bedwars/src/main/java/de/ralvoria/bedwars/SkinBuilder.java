/*
 * Lets settings types that carry a name be given one through a shared, chainable call.
 */
package de.ralvoria.bedwars;

public interface SkinBuilder {
    
    SkinBuilder withName(String name);
    
}
