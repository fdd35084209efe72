// Stand-in for the CMI plug-in (not served here): the plug-in, which keeps the players' nicknames (/nick).
package com.Zrips.CMI;

import com.Zrips.CMI.Containers.CMIUser;
import com.Zrips.CMI.Modules.PlayerManager;

import org.bukkit.entity.Player;

import standin.plugins.NickPlugin;

public class CMI extends NickPlugin {

    private static CMI instance;

    /** Each online player is a user, with his name and his nickname (null when he has none). */
    private final PlayerManager playerManager = player -> !player.isOnline() ? null : new CMIUser() {
        @Override
        public String getName() {
            return player.getName();
        }

        @Override
        public String getNickName() {
            return getNickname(player.getUniqueId());
        }
    };

    @Override
    public void onEnable() {
        super.onEnable();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static CMI getInstance() {
        return instance;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
