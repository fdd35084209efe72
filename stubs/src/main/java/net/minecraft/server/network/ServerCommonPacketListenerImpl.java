// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the server's side of a connection.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;

public class ServerCommonPacketListenerImpl {

    protected final MinecraftServer server;
    /** The connection. */
    protected final NetworkManager e;

    public ServerCommonPacketListenerImpl(MinecraftServer server, NetworkManager connection) {
        this.server = server;
        this.e = connection;
    }
}
