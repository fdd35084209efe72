// Stand-in for HaoNick's NickAPI plug-in (not served here).
package xyz.haoshoku.nick.api;

import org.bukkit.entity.Player;

public final class NickAPI {

    private NickAPI() {
    }

    public static boolean isNicked(Player player) {
        return false;
    }

    public static String getName(Player player) {
        return player.getName();
    }

    public static String getOriginalName(Player player) {
        return player.getName();
    }
}
