/*
 * Names where an area starts filling along one axis. `load` uses `fromName` to read the config
 * values and `accepts` to reject values meant for the other axis; CENTER is valid on both.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

enum Distribution {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
    CENTER;

    public boolean accepts(boolean axisY){
        switch(this){
            case LEFT:
            case RIGHT:
                return !axisY;
            case TOP:
            case BOTTOM:
                return axisY;

            case CENTER:
                return true;

            default:
                return false;
        }
    }

    /**
     * Matching ignores case; an unknown name returns null.
     */
    public @Nullable static Distribution fromName(String name){
        for(Distribution dist : values()){
            if(dist.name().equalsIgnoreCase(name))
                return dist;
        }

        return null;
    }
}
