// Stand-in for the GroupManager plug-in (not served here): the plug-in, with each user's group from its config.yml
// ("users.NAME", else "default-group").
package org.anjocaido.groupmanager;

import org.anjocaido.groupmanager.dataholder.worlds.WorldsHolder;
import org.bukkit.plugin.java.JavaPlugin;

public class GroupManager extends JavaPlugin {

    /** The groups are the same in every world. */
    private final WorldsHolder worldsHolder = player -> userName -> getConfig().getString("users." + userName, getConfig().getString("default-group", "default"));

    @Override
    public void onEnable() {
        saveDefaultConfig();
    }

    public WorldsHolder getWorldsHolder() {
        return worldsHolder;
    }
}
