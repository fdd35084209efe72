/*
 * Loads and enables an addon jar from the addons folder at runtime. The arguments are joined into
 * a file name and ".jar" is added when missing. The file is loaded as a plugin, given onLoad and
 * then enabled through Bukkit's plugin manager. Tab completion lists jar files in that same
 * folder, word by word for names that contain spaces.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class LoadAddonCommand extends SubCommand2 {

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {
        // check args count
        if(args.length == 0){
            MessageBuilder.ofConfig(Message.Usage).setPlaceholder("usage", label).send(sender);
            return;
        }

        // get file
        String name = String.join(" ", args);

        // The case-insensitive check keeps "x.JAR" unchanged, while "My Addon" becomes "My
        // Addon.jar".
        if(!name.toLowerCase().endsWith(".jar"))
            name += ".jar";

        // The name is resolved relative to the addons folder, so only jars inside it are meant to
        // be loaded.
        final File file = new File(DataFiles.addonsFolder, name);

        // A missing file gets a message that shows the folder's absolute path, so the admin can
        // see where the jar must be placed.
        if(!file.exists()){
            MessageBuilder.ofConfig(Message.Addon_Load_Unknown)
                    .setPlaceholder("folder", DataFiles.addonsFolder.getAbsolutePath())
                    .send(sender);
            return;
        }

        // Separate from the existence check so that a directory ending in ".jar" gets its own
        // message.
        if(!file.isFile()){
            MessageBuilder.ofConfig(Message.Addon_Load_Not).send(sender);
            return;
        }

        // load addon
        try{
            // A null result means the file could not be turned into a plugin, and nothing is
            // enabled.
            final Plugin plugin = BukkitLookup.loadPluginFile(file);

            // check if plugin was loaded
            if(plugin == null){
                MessageBuilder.ofConfig(Message.Error_Occurred).send(sender);
                return;
            }

            // check if plugin was already enabled
            if(plugin.isEnabled()){
                MessageBuilder.ofConfig(Message.Addon_Load_Already).send(sender);
                return;
            }

            // onLoad is called by hand before enablePlugin, the same order Bukkit uses for plugins
            // loaded at startup.
            plugin.onLoad();
            Bukkit.getPluginManager().enablePlugin(plugin);

            // Prefers the name the addon registered through the API after enabling, and falls back
            // to the plugin name when no addon entry points to this plugin.
            final String addonName = BedwarsAPI.getAddonAPI().getAll().stream()
                    .filter(addon -> addon.getPlugin().equals(plugin))
                    .map(BedwarsAddon::getName)
                    .findFirst()
                    .orElse(plugin.getName());

            // success
            MessageBuilder.ofConfig(Message.Addon_Load)
                    .setPlaceholder("addon", addonName)
                    .send(sender);
        }catch(Exception e){
            // An exception whose message contains "already initialized" counts as "already loaded"
            // rather than an error, so only other failures print a stack trace.
            if(e.getMessage() != null && e.getMessage().contains("already initialized")){
                MessageBuilder.ofConfig(Message.Addon_Load_Already)
                        .send(sender);
                return;
            }

            // we got an error
            MessageBuilder.ofConfig(Message.Error_Occurred)
                    .send(sender);
            e.printStackTrace();
        }
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
        if(args.length == 0)
            return listAddonJarNames();

        // The arguments are joined so multi-word file names match: with args ["My", "Ad"], "My
        // Addon.jar" matches "My Ad" and the word at index 1, "Addon.jar", is suggested.
        return suggestAddonJarNames(String.join(" ", args), args.length - 1);
    }

    private static List<String> listAddonJarNames() {
        return Arrays.stream(DataFiles.addonsFolder.listFiles())
                .filter(file -> file.isFile() && file.getName().toLowerCase().endsWith(".jar"))
                .map(File::getName)
                .collect(Collectors.toList());
    }

    /**
     * argOffset picks which space-separated word of each matching file name to offer, matching the
     * argument currently being typed.
     */
    private static List<String> suggestAddonJarNames(String toFind, int argOffset) {
        final String toFindLower = toFind.toLowerCase();

        return Arrays.stream(DataFiles.addonsFolder.listFiles())
                .filter(file -> file.isFile() && file.getName().toLowerCase().endsWith(".jar") &&
                        file.getName().toLowerCase().startsWith(toFindLower))
                .map(file -> file.getName().split(" ")[argOffset])
                .collect(Collectors.toList());
    }
}
