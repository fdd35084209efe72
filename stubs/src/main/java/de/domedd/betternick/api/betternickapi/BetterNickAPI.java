// Stand-in for the BetterNick plug-in's API (not served here).
package de.domedd.betternick.api.betternickapi;

import de.domedd.betternick.BetterNick;

import org.bukkit.entity.Player;

public class BetterNickAPI {

    private static final BetterNickAPI API = new BetterNickAPI();

    private BetterNickAPI() {
    }

    public static BetterNickAPI getApi() {
        return API;
    }

    public boolean isPlayerNicked(Player player) {
        return BetterNick.getInstance().isNicked(player.getUniqueId());
    }

    public String getNickName(Player player) {
        return BetterNick.getInstance().getNickname(player.getUniqueId());
    }

    public String getRealName(Player player) {
        return player.getName();
    }
}
