// Stand-in for the BetterNick plug-in's API (not served here).
package de.domedd.betternick.api.betternickapi;

import org.bukkit.entity.Player;

public abstract class BetterNickAPI {

    public static BetterNickAPI getApi() {
        return null;
    }

    public abstract boolean isPlayerNicked(Player player);

    public abstract String getNickName(Player player);

    public abstract String getRealName(Player player);
}
