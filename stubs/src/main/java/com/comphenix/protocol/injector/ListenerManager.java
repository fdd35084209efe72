// Stand-in for the ProtocolLib plug-in's API (not served here).
package com.comphenix.protocol.injector;

import com.comphenix.protocol.PacketType;

public interface ListenerManager {

    boolean hasMainThreadListener(PacketType type);
}
