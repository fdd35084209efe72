// Stand-in for the GroupManager plug-in's API (not served here).
package org.anjocaido.groupmanager;

import org.anjocaido.groupmanager.dataholder.worlds.WorldsHolder;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class GroupManager extends JavaPlugin {

    public abstract WorldsHolder getWorldsHolder();
}
