// Stand-in for the ProtocolSupport plug-in's API (not served here).
package protocolsupport.api;

import org.bukkit.entity.Player;

public final class ProtocolSupportAPI {

    private ProtocolSupportAPI() {
    }

    public static ProtocolVersion getProtocolVersion(Player player) {
        return ProtocolVersion.UNKNOWN;
    }
}
