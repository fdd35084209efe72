/*
 * Empty common base for skin settings, used as the bound for each kind's settings class in
 * EntityKind.
 */
package de.ralvoria.bedwars;

public class SkinProperties {
    
    public SkinProperties(){}
    
}
