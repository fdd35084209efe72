// Stand-in for the ViaVersion plug-in's API (not served here).
package com.viaversion.viaversion.api;

import org.bukkit.entity.Player;

import standin.server.StandInServer;

public final class Via {

    /** The protocol of a player's client (that of the stand-in server's clients); -1 for one who isn't online. */
    private static final ViaAPI<Player> API = player -> player.isOnline() ? StandInServer.PROTOCOL_VERSION : -1;

    private Via() {
    }

    @SuppressWarnings("rawtypes")
    public static ViaAPI getAPI() {
        return API;
    }
}
