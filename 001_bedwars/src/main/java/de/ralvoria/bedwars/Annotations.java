package de.ralvoria.bedwars;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotations of the plug-in.
 */
public final class Annotations {

    private Annotations() {}

    /**
     * Marks a class that extends a server (or other plug-in's) type and is handed to it, e.g. a
     * chunk generator or a world loader.
     */
    @Documented
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.TYPE)
    public @interface ExtensionMarker {
    }
}
