// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the settings a client sends (language, view distance, skin layers, ...).
package net.minecraft.server.level;

public class ClientInformation {

    public final String language;
    public final int viewDistance;

    public ClientInformation(String language, int viewDistance) {
        this.language = language;
        this.viewDistance = viewDistance;
    }

    /** The defaults. */
    public static ClientInformation a() {
        return new ClientInformation("en_us", 2);
    }
}
