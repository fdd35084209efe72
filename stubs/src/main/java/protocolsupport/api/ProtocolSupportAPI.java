// Stand-in for the ProtocolSupport plug-in's API (not served here).
package protocolsupport.api;

import org.bukkit.entity.Player;

public final class ProtocolSupportAPI {

    private ProtocolSupportAPI() {
    }

    /** The protocol version of the player's client (that of the stand-in server's clients); UNKNOWN when offline. */
    public static ProtocolVersion getProtocolVersion(Player player) {
        return player.isOnline() ? ProtocolVersion.MINECRAFT_1_21_8 : ProtocolVersion.UNKNOWN;
    }
}
