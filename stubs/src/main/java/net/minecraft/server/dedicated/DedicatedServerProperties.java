// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the server.properties of the server.
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class DedicatedServerProperties extends PropertyManager<DedicatedServerProperties> {

    public DedicatedServerProperties(Properties properties) {
        super(properties);
    }

    /** Reads server.properties from the working directory; empty if there is none. */
    static DedicatedServerProperties load() {
        // what the server writes into a new server.properties where a key is missing (the main world is "world")
        final Properties defaults = new Properties();
        // Only level-name has a default here, while the server gives every key it knows a default.
        defaults.setProperty("level-name", "world");
        final Properties properties = new Properties(defaults);
        final Path file = Paths.get("server.properties");

        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new DedicatedServerProperties(properties);
    }
}
