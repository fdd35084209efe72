/*
 * Restores a named backup behind a two-step confirmation. The first valid call asks and records
 * the sender. A second call within ten seconds disables every registered addon's plugin and then
 * this plugin, restores the backup files, re-enables this plugin and finally re-enables the addon
 * plugins. The sender is told the elapsed seconds.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class RestoreBackupCommand extends SubCommand2 {

    /**
     * Senders who have been asked but have not yet confirmed; an entry leaves on the confirming
     * call or when its timeout task runs.
     */
    private final List<CommandSender> confirmingSenders = new ArrayList<>();

    @Override
    public void onFire(final CommandSender sender, final String label, final String[] args) {
        if (args.length < 1) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        // parse backup name
        final Backup backup = new Backup(args[0]);

        // check if exists
        if (!backup.getFile().exists()) {
            MessageBuilder.ofConfig(Message.Backup_Unknown)
                    .setPlaceholder("name", backup.getName())
                    .send(sender);
            return;
        }

        // the second call within the time window confirms the restore
        final boolean isConfirm = confirmingSenders.remove(sender);

        if (!isConfirm) {
            MessageBuilder.ofConfig(Message.Backup_Restore_Ask)
                    .setPlaceholder("name", backup.getName())
                    .send(sender);

            confirmingSenders.add(sender);

            // 20 * 10 ticks is ten seconds at Bukkit's nominal 20 ticks per second; after that the
            // sender must start again.
            Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> confirmingSenders.remove(sender), 20 * 10);
            return;
        }

        // restore
        final long timeStart = System.currentTimeMillis();

        // disable addons
        final Collection<BedwarsAddon> addons = new ArrayList<>(BedwarsAPI.getAddonAPI().getAll());

        // Addon plugins are disabled before this plugin, and the restore runs only after both
        // steps; enabling then runs in the reverse order.
        for (final BedwarsAddon addon : addons)
            Bukkit.getPluginManager().disablePlugin(addon.getPlugin());

        // disable bedwars plugin
        Bukkit.getPluginManager().disablePlugin(MBedwars.instance);

        // restore backup
        backup.restoreBackup();

        // re-load bedwars plugin
        Bukkit.getPluginManager().enablePlugin(MBedwars.instance);

        // re-load addons
        final Map<Plugin, BedwarsAddon[]> addonsPerPlugin = new IdentityHashMap<>();

        for (final BedwarsAddon addon : addons) {
            if (addonsPerPlugin.containsKey(addon.getPlugin()))
                continue;

            addonsPerPlugin.put(addon.getPlugin(), addons.stream()
                    .filter(addon2 -> addon2.getPlugin().equals(addon.getPlugin()))
                    .toArray(BedwarsAddon[]::new));
        }

        for (final Plugin plugin : addonsPerPlugin.keySet())
            Bukkit.getPluginManager().enablePlugin(plugin);

        // done
        final double timePassed = (System.currentTimeMillis() - timeStart) / 1000d;

        MessageBuilder.ofConfig(Message.Backup_Restore_Success)
                .setPlaceholder("name", backup.getName())
                .setPlaceholder("time", timePassed + "")
                .send(sender);
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(final CommandSender sender, final String[] args) {
        if (args.length == 0)
            return completeBackups();

        else if (args.length == 1)
            return completeBackups(args[0]);

        return Collections.emptyList();
    }
}
