// Stand-in for the Bukkit API (no registry here serves it): keeps the channels each plug-in registered.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class StandardMessenger implements Messenger {

    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();
    private final List<Incoming> incoming = new ArrayList<>();

    private static final class Incoming {
        final Plugin plugin;
        final String channel;
        final PluginMessageListener listener;

        Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
            this.plugin = plugin;
            this.channel = channel;
            this.listener = listener;
        }
    }

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Any channel name is accepted here, whereas the Bukkit StandardMessenger rejects names
        // that are invalid, too long or reserved.
        outgoing.computeIfAbsent(plugin, k -> new HashSet<>()).add(channel);
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    @Override
    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(i -> i.plugin == plugin);
    }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    @Override
    public synchronized Set<String> getOutgoingChannels(Plugin plugin) {
        return new HashSet<>(outgoing.getOrDefault(plugin, Set.of()));
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        final List<Incoming> targets;
        synchronized (this) {
            targets = new ArrayList<>(incoming);
        }
        // An exception from a listener propagates out of this loop and the remaining listeners are
        // skipped, whereas Bukkit catches and logs it for each listener.
        for (Incoming i : targets)
            if (i.channel.equals(channel))
                i.listener.onPluginMessageReceived(channel, source, message);
    }
}
