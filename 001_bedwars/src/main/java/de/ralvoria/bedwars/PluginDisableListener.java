/*
 * When any plugin is disabled, reports it to the hook manager and then runs and discards the
 * cleanup tasks registered for that plugin. A failing task only prints its stack trace, so the
 * remaining tasks still run.
 */
package de.ralvoria.bedwars;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;

public class PluginDisableListener implements Listener {
    
    @EventHandler
    public void onPluginDisable(final PluginDisableEvent e){
        ServiceRegistry.hookManager.handlePluginState(e.getPlugin(), true);

        // Registry cleanups
        final Optional<Collection<Runnable>> cleanupsOptional = Registries.pluginCleanups.removeKey(e.getPlugin());

        if (cleanupsOptional.isPresent())
            for (Runnable r: cleanupsOptional.get())
                try {
                    r.run();
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
    }
}
