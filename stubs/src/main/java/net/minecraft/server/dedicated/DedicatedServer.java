// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the dedicated server (with its server.properties).
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {

    private final DedicatedServerProperties properties = DedicatedServerProperties.load();

    /** The server properties. */
    public DedicatedServerProperties a() {
        return properties;
    }

    /**
     * Always null in this stub, whatever the arguments.
     */
    public static <T> T getDedicatedServerProperties(Object... args) {
        return null;
    }
}
