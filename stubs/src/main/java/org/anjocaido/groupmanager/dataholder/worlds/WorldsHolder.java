// Stand-in for the GroupManager plug-in's API (not served here).
package org.anjocaido.groupmanager.dataholder.worlds;

import org.anjocaido.groupmanager.permissions.AnjoPermissionsHandler;
import org.bukkit.entity.Player;

public interface WorldsHolder {

    AnjoPermissionsHandler getWorldPermissions(Player player);
}
