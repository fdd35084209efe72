/*
 * Reloads the plugin's configuration on request, refusing while a reload is in progress or before
 * the configs have been loaded.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

public class ReloadCommand extends SubCommand2 {

    @Override
    public void onFire(final CommandSender sender, final String label, final String[] args) {
        // A positive reload depth and configs that are not yet loaded both count as "already
        // loading".
        if (ConfigManager2.getReloadDepth() > 0 || !ConfigManager2.isConfigsLoaded()) {
            MessageBuilder.ofConfig(Message.Configurations_Reload_AlreadyLoading)
                    .send(sender);
            return;
        }

        MessageBuilder.ofConfig(Message.Configurations_Reload_Start)
                .send(sender);

        // A false return gets the same already-loading message, sent after the start message.
        if (!MBedwars.instance.reload(sender)) {
            MessageBuilder.ofConfig(Message.Configurations_Reload_AlreadyLoading)
                    .send(sender);
        }
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(final CommandSender sender, final String[] args) {
        return Collections.emptyList();
    }
}
