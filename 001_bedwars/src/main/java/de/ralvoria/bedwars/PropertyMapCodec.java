/*
 * Abstract value holder that passes its possibly null starting value on to ValueHolder.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public abstract class PropertyMapCodec extends ValueHolder {

    public PropertyMapCodec(@Nullable Object value){
        super(value);
    }
}
