// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a client's network connection.
package net.minecraft.network;

import net.minecraft.network.protocol.EnumProtocolDirection;

public class NetworkManager {

    private final EnumProtocolDirection receiving;
    /** The channel: an in-memory one, as a stand-in connection has no socket. */
    public io.netty.channel.Channel n = new io.netty.channel.embedded.EmbeddedChannel();
    /** The channel (older names). */
    public Object k;

    public NetworkManager(EnumProtocolDirection receiving) {
        this.receiving = receiving;
        // the server's own handler, last in the pipeline: what reaches it is the server's to handle
        n.pipeline().addLast("packet_handler", new io.netty.channel.ChannelInboundHandlerAdapter());
    }

    public EnumProtocolDirection getReceiving() {
        return receiving;
    }

    public Object m;
    /** The channel attribute of the protocol (older versions). */
    public static final io.netty.util.AttributeKey<Object> e = io.netty.util.AttributeKey.valueOf("protocol");
}
