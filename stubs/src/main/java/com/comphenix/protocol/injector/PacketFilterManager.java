// Stand-in for the ProtocolLib plug-in's API (not served here).
package com.comphenix.protocol.injector;

import com.comphenix.protocol.ProtocolManager;

public class PacketFilterManager implements ProtocolManager {

    private Object playerInjectionHandler;
}
