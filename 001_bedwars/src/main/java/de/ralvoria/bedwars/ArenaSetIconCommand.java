/*
 * Handles the seticon subcommand: after the argument count check, runOnLocalArena provides the
 * arena, and the remaining arguments are parsed as an item that becomes the arena's saved icon.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class ArenaSetIconCommand extends RemoteArenaCommandHandler {

    @Override
    public void onFire(CommandSenderWrapper sender, String label, String[] args) {
        if(args.length < 2) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        runOnLocalArena(sender, args, 0, arena -> {
            // Everything after the arena argument is the item text, e.g. args ["Castle",
            // "diamond", "sword"] give "diamond sword".
            String itemName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            ItemStack item = ItemUtils.parseItem(itemName);

            // check if block is unknown
            if(item == null || item.getItemMeta() == null) {
                MessageBuilder.ofConfig(Message.Unknown_Block)
                        .setPlaceholder("block", itemName)
                        .send(sender);
                return;
            }

            // The icon is persisted only by the save that follows.
            arena.setIcon(item);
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
