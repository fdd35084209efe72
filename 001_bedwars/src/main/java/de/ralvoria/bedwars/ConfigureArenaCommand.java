/*
 * Opens the arena setup GUI for one arena. The arena name is rebuilt from all arguments joined
 * with spaces. The GUI only opens once the arena is found, is stopped and the sender is a player,
 * and the first check that fails decides the reply.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Collections;
import java.util.List;

public class ConfigureArenaCommand extends RemoteArenaCommandHandler {

    @Override
    public void onFire(CommandSenderWrapper sender, String label, String[] args) {
        if(args.length == 0){
            MessageBuilder.ofConfig(Message.Usage).setPlaceholder("usage", label).send(sender);
            return;
        }

        // Joining with spaces lets names that contain spaces work: "configure My Arena" looks up
        // "My Arena".
        final String name = String.join(" ", args);
        final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(name);

        if(arena == null)
            Message.sendArenaNotFound(sender, name);
        else if(arena.getStatus() != ArenaStatus.STOPPED){
            MessageBuilder.ofConfig(Message.Arena_HasToBeStopped)
                    .setPlaceholder("arena", arena.getName())
                    .setPlaceholder("command", "/bw arena setenabled " + arena.getName() + " false")
                    .send(sender);
        }else if(sender.getBukkitPlayer() != null){
            // Checked after the arena checks, so console senders still learn whether the arena
            // exists or is running before being told to run it as a player.
            ServiceRegistry.guiManager.openArenaSetup(sender.getBukkitPlayer(), arena, null, false);
        }else
            MessageBuilder.ofConfig(Message.OnlyAs_Player).send(sender);
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSenderWrapper sender, String[] args) {
        // Only the first argument completes to arena names; completion does not continue for names
        // that span several arguments.
        if(args.length == 0)
            return completeArenas();
        else if(args.length == 1)
            return completeArenas(args[0]);
        return Collections.emptyList();
    }
}
