// Stand-in for the ViaVersion plug-in (not served here): the plug-in, which knows the protocol of each player's
// client; on the stand-in server every client speaks the server's own protocol.
package com.viaversion.viaversion;

import org.bukkit.plugin.java.JavaPlugin;

public class ViaVersionPlugin extends JavaPlugin {
}
