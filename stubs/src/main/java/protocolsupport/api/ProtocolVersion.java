// Stand-in for the ProtocolSupport plug-in's API (not served here).
package protocolsupport.api;

public enum ProtocolVersion {

    UNKNOWN(-1);

    private final int id;

    ProtocolVersion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
