/*
 * Turns the sign a player is looking at into a join sign for a named local arena. onFire checks
 * the argument, then the target block, then the arena, and only when all three pass does it
 * register the block with the world's special-block store, store the arena name on it and refresh
 * it. Each failed check sends a configured message and ends the call. onAutocomplete offers arena
 * names for the first argument.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.JoinArenaSignBlock;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CreateJoinSignCommand extends SubCommand2 {

    @Override
    public void onFire(final CommandSender sender, final String label, final String[] args) {
        // With no arena name the usage message shows the command label and nothing else runs.
        if (args.length == 0) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        final Player player = (Player) sender;
        // The block must lie within ten blocks of the player; the check below treats a missing
        // block and a non-sign block alike.
        final Block block = BukkitLookup.getTargetBlockWithin(player, 10);
        final String arenaName = args[0];

        // check looking target
        if (block == null || !BlockHelper.isSign(block)) {
            MessageBuilder.ofConfig(Message.NotLooking_AtSign)
                    .send(sender);
            return;
        }

        // check arena
        final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(arenaName);

        if (arena == null) {
            Message.sendArenaNotFound(player, arenaName);
            return;
        }

        // apply to block
        final WorldUtil worldUtil = WorldUtil.get(player.getWorld());
        // A null result is reported as this block already being registered as a join sign, so
        // nothing is overwritten.
        final JoinArenaSignBlock signBlock = (JoinArenaSignBlock) worldUtil.addBlock(BlockType.JOIN_ARENA_SIGN, block);

        if (signBlock == null) {
            MessageBuilder.ofConfig(Message.SpecialBlock_AlreadyAdded)
                    .setPlaceholder("type", NumberFormatter.formatEnumName(BlockType.JOIN_ARENA_SIGN))
                    .send(sender);
            return;
        }

        // The arena name is set before update so the sign is redrawn with it.
        signBlock.setArenaName(arenaName);
        signBlock.update();

        // done
        MessageBuilder.ofConfig(Message.SpecialBlock_Added)
                .setPlaceholder("type", NumberFormatter.formatEnumName(BlockType.JOIN_ARENA_SIGN))
                .send(sender);
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(final CommandSender sender, final String[] args) {
        // An empty argument list gets every arena name, one partial argument gets the matching
        // names, and later positions get none.
        if (args.length == 0)
            return completeArenas();

        else if (args.length == 1)
            return completeArenas(args[0]);

        else return Collections.emptyList();
    }
}
