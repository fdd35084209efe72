// Stand-in for the EazyNick plug-in's API (not served here).
package net.dev.eazynick.api;

import net.dev.eazynick.EazyNick;

import org.bukkit.entity.Player;

public class NickManager {

    private final Player player;

    public NickManager(Player player) {
        this.player = player;
    }

    public boolean isNicked() {
        return EazyNick.getInstance().isNicked(player.getUniqueId());
    }

    public String getNickName() {
        final String nickname = EazyNick.getInstance().getNickname(player.getUniqueId());
        return nickname != null ? nickname : player.getName();
    }

    public String getRealName() {
        return player.getName();
    }
}
