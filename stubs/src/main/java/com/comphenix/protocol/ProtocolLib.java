// Stand-in for the ProtocolLib plug-in (not served here): the plug-in, whose protocol manager keeps the packet
// listeners.
package com.comphenix.protocol;

import com.comphenix.protocol.injector.PacketFilterManager;

import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolLib extends JavaPlugin {

    static ProtocolLib instance;
    final PacketFilterManager protocolManager = new PacketFilterManager();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }
}
