// Stand-in for the ProtocolLib plug-in's API (not served here).
package com.comphenix.protocol;

public final class ProtocolLibrary {

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return ProtocolLib.instance.protocolManager;
    }
}
