// Stand-in for the EazyNick plug-in's API (not served here).
package net.dev.eazynick.api;

import org.bukkit.entity.Player;

public class NickManager {

    private final Player player;

    public NickManager(Player player) {
        this.player = player;
    }

    public boolean isNicked() {
        return false;
    }

    public String getNickName() {
        return player.getName();
    }

    public String getRealName() {
        return player.getName();
    }
}
