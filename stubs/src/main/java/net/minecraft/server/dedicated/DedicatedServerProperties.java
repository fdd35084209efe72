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
        final Properties properties = new Properties();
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
