/*
 * Reports each enabled plugin to the hook manager, passing whether arenas are still loading
 * outside the initial config load.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;

public class PluginEnableListener implements Listener {
    
    @EventHandler
    public void onPluginEnable(PluginEnableEvent e){
        final boolean arenasLoading = ArenaStorage2.hasLoadingArenas() && !ConfigManager2.isInitial();

        ServiceRegistry.hookManager.handlePluginState(e.getPlugin(), arenasLoading, false, true, true);
    }
}
