// Stand-in for the Bukkit API (no registry here serves it): plug-in message channels.
package org.bukkit.plugin.messaging;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface Messenger {

    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void unregisterOutgoingPluginChannel(Plugin plugin);

    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void unregisterIncomingPluginChannel(Plugin plugin);

    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);

    Set<String> getOutgoingChannels(Plugin plugin);

    /** Hands a message that came in from a player on a channel to its listeners. */
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
