// Stand-in for the ProtocolSupport plug-in (not served here): the plug-in, which knows the protocol version of each
// player's client; on the stand-in server every client speaks the server's own.
package protocolsupport;

import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolSupport extends JavaPlugin {
}
