/*
 * Abstract DataValue base for handler-specific slime world data.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

abstract class WorldDataHolder extends DataValue {

    public WorldDataHolder(final @Nullable Object value) {
        super(value);
    }
}
