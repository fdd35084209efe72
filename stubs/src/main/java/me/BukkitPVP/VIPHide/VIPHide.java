// Stand-in for the VIPHide plug-in (not served here): the plug-in and its API; a player disguises himself under
// another name with /nick NAME.
package me.BukkitPVP.VIPHide;

import org.bukkit.entity.Player;

import standin.plugins.NickPlugin;

public class VIPHide extends NickPlugin {

    public boolean isDisguised(Player player) {
        return isNicked(player.getUniqueId());
    }

    /** The name the player is disguised under. */
    public String getName(Player player) {
        final String nickname = getNickname(player.getUniqueId());
        return nickname != null ? nickname : player.getName();
    }
}
