// Stand-in for HaoNick's NickAPI plug-in (not served here).
package xyz.haoshoku.nick.api;

import org.bukkit.entity.Player;

import xyz.haoshoku.nick.HaoNick;

public final class NickAPI {

    private NickAPI() {
    }

    public static boolean isNicked(Player player) {
        return HaoNick.getInstance().isNicked(player.getUniqueId());
    }

    /** The name the player is shown with: his nickname, else his own name. */
    public static String getName(Player player) {
        final String nickname = HaoNick.getInstance().getNickname(player.getUniqueId());
        return nickname != null ? nickname : player.getName();
    }

    public static String getOriginalName(Player player) {
        return player.getName();
    }
}
