/*
 * Disables an addon by name through Bukkit's plugin manager. It first looks up a registered addon,
 * then falls back to a plugin of that name. A plugin that registered no addon is still accepted
 * when its jar lies directly in the addons folder. Otherwise it is refused, so ordinary plugins
 * are not disabled through this command.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class UnloadAddonCommand extends SubCommand2 {

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {
        if(args.length == 0)
            MessageBuilder.ofConfig(Message.Usage).setPlaceholder("usage", label).send(sender);
        else{
            // find the addon
            BedwarsAddon foundAddon = BedwarsAPI.getAddonAPI().getByName(args[0]);
            Plugin foundPlugin = foundAddon == null ? null : foundAddon.getPlugin();

            // check if plugin exists
            if(foundAddon == null){
                // A fallback for names that match a Bukkit plugin but not a registered addon name.
                foundPlugin = Bukkit.getPluginManager().getPlugin(args[0]);

                if(foundPlugin != null){
                    // try fetching the addon by the plugin
                    final BedwarsAddon[] addons = BedwarsAPI.getAddonAPI().getByPlugin(foundPlugin);

                    // The plugin registered no addon, e.g. it failed during enabling, so its jar
                    // location decides whether it still counts as an addon.
                    if(addons.length == 0){
                        // perhaps not enabled correctly? check whether the jar lies inside the addons folder
                        boolean isAddon = false;

                        // check the file of the addon
                        if(foundPlugin instanceof JavaPlugin){
                            try{
                                // JavaPlugin.getFile is protected, so it is read by reflection; a
                                // failure here is printed and the plugin is treated as not being
                                // an addon.
                                final Method getFileMethod = JavaPlugin.class.getDeclaredMethod("getFile");
                                getFileMethod.setAccessible(true);

                                final File file = (File) getFileMethod.invoke(foundPlugin);

                                // Only a jar lying directly in the addons folder counts, not one
                                // in a subfolder.
                                if(file.getParentFile().equals(DataFiles.addonsFolder))
                                    isAddon = true;

                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        if(!isAddon){
                            MessageBuilder.ofConfig(Message.Addon_Unload_NotAddon)
                                    .setPlaceholder("plugin", foundPlugin.getName())
                                    .send(sender);
                            return;
                        }
                    }else
                        foundAddon = addons[0];

                }else{
                    MessageBuilder.ofConfig(Message.Addon_Unload_NotFound)
                            .setPlaceholder("addon", args[0])
                            .send(sender);
                    return;
                }
            }

            // disable the addon
            Bukkit.getPluginManager().disablePlugin(foundPlugin);

            MessageBuilder.ofConfig(Message.Addon_Unload)
                    .setPlaceholder("addon", foundAddon != null ? foundAddon.getName() : foundPlugin.getName())
                    .send(sender);
        }
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
        // Completes from registered addon names only, though the command itself also accepts
        // matching plugin names.
        if(args.length == 0)
            return completeAddons();
        else if(args.length == 1)
            return completeAddons(args[0]);
        return Collections.emptyList();
    }
}
