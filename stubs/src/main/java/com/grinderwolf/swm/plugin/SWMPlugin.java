// Stand-in for the SlimeWorldManager plug-in's API (not served here).
package com.grinderwolf.swm.plugin;

import com.grinderwolf.swm.api.loaders.SlimeLoader;
import com.grinderwolf.swm.api.world.SlimeWorld;
import com.grinderwolf.swm.api.world.properties.SlimePropertyMap;
import com.grinderwolf.swm.nms.SlimeNMS;
import org.bukkit.plugin.java.JavaPlugin;

import java.util.concurrent.ExecutorService;

/**
 * Abstract here; SlimeWorldManager's own plug-in class is concrete.
 */
public abstract class SWMPlugin extends JavaPlugin {

    private ExecutorService worldGeneratorService;

    public abstract SlimeNMS getNms();

    public abstract SlimeWorld loadWorld(SlimeLoader loader, String worldName, boolean readOnly,
                                         SlimePropertyMap propertyMap);

    public abstract void generateWorld(SlimeWorld world);
}
