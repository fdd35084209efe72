/*
 * Handles the setminplayers subcommand, which reads an integer and stores it as the arena's
 * minimum player count once runOnLocalArena supplies the arena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Collections;
import java.util.List;

public class ArenaSetMinPlayersCommand extends RemoteArenaCommandHandler {

    @Override
    public void onFire(CommandSenderWrapper sender, String label, String[] args) {
        if(args.length < 2) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        runOnLocalArena(sender, args, 0, arena -> {
            // check if number is valid
            if(!NumberUtil.isInt(args[1])) {
                MessageBuilder.ofConfig(Message.Number_NotOne)
                        .setPlaceholder("number", args[1])
                        .send(sender);
                return;
            }

            // Values below 1 are raised to 1, e.g. "0" and "-5" both store 1, while "4" stores 4.
            arena.setMinPlayers(Math.max(1, Integer.parseInt(args[1])));
            arena.save();

            MessageBuilder.ofConfig(Message.Saved_Arena)
                    .setPlaceholder("arena", arena.getName())
                    .send(sender);
        });
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(CommandSenderWrapper sender, String[] args) {
        if(args.length == 0)
            return completeArenas();
        else if(args.length == 1)
            return completeArenas(args[0]);
        return Collections.emptyList();
    }
}
