// Stand-in for the NickAPI plug-in's API (not served here).
package cloud.evaped.nickapi.api;

import cloud.evaped.nickapi.NickAPIPlugin;

import org.bukkit.entity.Player;

public final class APIManager {

    private static final NickAPI NICK_API = new NickAPI() {
        @Override
        public boolean isNicked(Player player) {
            return NickAPIPlugin.getInstance().isNicked(player.getUniqueId());
        }

        @Override
        public String getRealName(Player player) {
            return NickAPIPlugin.getInstance().getRealName(player);
        }
    };

    private static final CoinsAPI COINS_API = (uuid, coins) -> NickAPIPlugin.getInstance().addCoins(uuid, coins);

    private APIManager() {
    }

    public static NickAPI getNickAPI() {
        return NICK_API;
    }

    public static CoinsAPI getCoinsAPI() {
        return COINS_API;
    }
}
