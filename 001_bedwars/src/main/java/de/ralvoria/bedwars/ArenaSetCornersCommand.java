/*
 * Handles the setcorners subcommand for a player who has a WorldEdit selection. The selection's
 * min and max corners become the region of a stopped, non-clone REGION arena in the player's
 * current world. After saving, the arena's blocks are saved again through SaveBlocksOperation, and
 * the new corners are shown to the player. The checks run in a fixed order, and each failure sends
 * one message and stops.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ArenaSetCornersCommand extends SubCommand2 {

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {
        // The sender must be a player, since the selection, the world and the corner display all
        // come from it.
        final Player player = (Player) sender;
        final WorldEditSelectionTool we = ServiceRegistry.hookManager.getService(WorldEditSelectionTool.class);
        final RegionSelection selection = we.getSelection(player);

        // check if player has selection
        if(!selection.hasSelection()) {
            MessageBuilder.ofConfig(Message.Missing_WorldeditPoints).send(sender);
            return;
        }

        // check usage
        if(args.length == 0) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        // All arguments form the arena name, so names with spaces work, and only arenas on this
        // server are found.
        String arenaName = String.join(" ", args);
        Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(arenaName);

        // check if arena does not exists
        if(arena == null) {
            Message.sendArenaNotFound(sender, arenaName);
            return;
        }

        // only reg type region is allowed
        if(arena.getRegenerationType() != RegenerationType.REGION) {
            MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
                    .setPlaceholder("type", arena.getRegenerationType().name())
                    .setPlaceholder("name", arena.getName())
                    .send(sender);
            return;
        }

        // check if state is stopped
        if(arena.getStatus() != ArenaStatus.STOPPED) {
            MessageBuilder.ofConfig(Message.Arena_HasToBeStopped)
                    .setPlaceholder("arena", arena.getName())
                    .setPlaceholder("command", "/bw arena setenabled " + arena.getName() + " false")
                    .send(sender);
            return;
        }

        // check if arena is clone
        if(arena.getCloneParent() != null) {
            MessageBuilder.ofConfig(Message.ErrorAction_ArenaCloned).send(sender);
            return;
        }

        // apply arena corners and save
        arena.setWorld(player.getWorld());
        arena.applyCorners(new XYZ(selection.getMinCorner()), new XYZ(selection.getMaxCorner()));
        arena.save();

        MessageBuilder.ofConfig(Message.Changed_Postitions).send(sender);

        // Unlike the regenerate command, this sets isAuto.
        regenerateArena(arena, CommandSenderWrapper.wrap(sender));
        arena.showCorners(player);
    }

    private void regenerateArena(Arena2 arena, CommandSenderWrapper sender) {
        SaveBlocksOperation.builder()
                .arena(arena)
                .executor(sender)
                .successMessage(true)
                .isAuto(true)
                .build().run();
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(CommandSender sender, String[] args) {
        if(args.length == 0)
            return completeArenas();
        else if(args.length == 1)
            return completeArenas(args[0]);
        return Collections.emptyList();
    }
}
