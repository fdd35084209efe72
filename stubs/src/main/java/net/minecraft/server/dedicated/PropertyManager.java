// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a properties file.
package net.minecraft.server.dedicated;

import java.util.Properties;

public abstract class PropertyManager<T extends PropertyManager<T>> {

    protected final Properties properties;

    protected PropertyManager(Properties properties) {
        this.properties = properties;
    }

    /** The raw value of that key, or the default. */
    protected String a(String key, String def) {
        return properties.getProperty(key, def);
    }
}
