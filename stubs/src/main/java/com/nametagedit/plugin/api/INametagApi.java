// Stand-in for the NametagEdit plug-in's API (not served here).
package com.nametagedit.plugin.api;

import com.nametagedit.plugin.api.data.Nametag;
import org.bukkit.entity.Player;

public interface INametagApi {

    Nametag getNametag(Player player);
}
