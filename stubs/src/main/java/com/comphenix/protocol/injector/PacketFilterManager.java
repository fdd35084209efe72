// Stand-in for the ProtocolLib plug-in's API (not served here): the protocol manager, with the packet types that
// registered listeners handle on the main thread (no plug-in here registers one).
package com.comphenix.protocol.injector;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PacketFilterManager implements ProtocolManager, ListenerManager {

    private final Set<PacketType> mainThreadListened = ConcurrentHashMap.newKeySet();
    private Object playerInjectionHandler;

    @Override
    public boolean hasMainThreadListener(PacketType type) {
        return mainThreadListened.contains(type);
    }
}
