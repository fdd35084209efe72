// Stand-in for the ProtocolSupport plug-in's API (not served here).
package protocolsupport.api;

import standin.server.StandInServer;

public enum ProtocolVersion {
    MINECRAFT_1_21_8(StandInServer.PROTOCOL_VERSION),
    UNKNOWN(-1);

    private final int id;

    ProtocolVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
