/*
 * Sets the hub location where players are sent after a game, using the sender's current position.
 * It works only in BungeeCord auto-join mode and refuses any spot inside an arena. The location is
 * written to HubSettings and saved at once.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetGameDoneLocationCommand extends SubCommand2 {

    @Override
    public void onFire(CommandSender sender, String label, String[] arguments) {
        // The hub position is only used with BungeeCord auto-join, so otherwise the command stops
        // with an explanation.
        if(!BukkitLookup.usesBungeeAutojoin()){
            MessageBuilder.ofConfig(Message.HubPos_Inactive_Bungee).send(sender);
            return;
        }

        // The sender is cast to Player with no check, so this handler depends on being invoked for
        // players only.
        final Location loc = ((Player) sender).getLocation();
        final Arena2 arena = ServiceRegistry.arenaManager.getArenaAt(loc);

        // Players are sent here after a game, so a location inside an arena is refused and the
        // arena is named in the reply.
        if(arena != null){
            MessageBuilder.ofConfig(Message.InsideArena_GameDoneLocation)
                    .setPlaceholder("arena", arena.getName())
                    .send(sender);
            return;
        }

        // The change is saved straight after it is set, so it persists without a separate save
        // step.
        HubSettings.hubLocation.setLocation(loc);
        HubSettings.save();

        MessageBuilder.ofConfig(Message.Changed_GameDoneLocation)
                .send(sender);
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
