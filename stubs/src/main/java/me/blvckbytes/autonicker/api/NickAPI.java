// Stand-in for the AutoNicker plug-in's API (not served here).
package me.blvckbytes.autonicker.api;

import me.blvckbytes.autonicker.AutoNicker;
import me.blvckbytes.autonicker.NickSession;

import org.bukkit.entity.Player;

public final class NickAPI {

    private NickAPI() {
    }

    /** The player's nick session: his nickname (null when he has none) and his real name. */
    public static NickSession getSession(Player player) {
        final NickSession session = new NickSession();
        session.current_nick = AutoNicker.getInstance().getNickname(player.getUniqueId());
        session.real_name = player.getName();
        return session;
    }
}
