// Stand-in for the AutoNicker plug-in's API (not served here).
package me.blvckbytes.autonicker.api;

import me.blvckbytes.autonicker.NickSession;
import org.bukkit.entity.Player;

public final class NickAPI {

    private NickAPI() {
    }

    public static NickSession getSession(Player player) {
        return null;
    }
}
