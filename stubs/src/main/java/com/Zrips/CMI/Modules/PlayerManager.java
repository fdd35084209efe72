// Stand-in for the CMI plug-in's API (not served here).
package com.Zrips.CMI.Modules;

import com.Zrips.CMI.Containers.CMIUser;
import org.bukkit.entity.Player;

public interface PlayerManager {

    CMIUser getUser(Player player);
}
