/*
 * Handles the arena convert subcommand, which switches a local arena from one normal regeneration
 * type to another. After the argument count check, runOnLocalArena supplies the arena, and the
 * callback rejects clones, non-normal types, arenas that are not stopped and arenas still saving
 * blocks. Only then is the target type parsed. A successful conversion clears the arena's world,
 * its world-loaded flag and its corners, saves the arena and reports the old and new type ids.
 * Autocomplete offers arena names first, then the normal types the arena does not already use.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.World;

public class ArenaConvertCommand extends RemoteArenaCommandHandler {

    @Override
    public void onFire(CommandSenderWrapper sender, String label, String[] args) {
        // Two arguments are needed: the arena at index 0 and the target type id at index 1.
        if(args.length <= 1) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        runOnLocalArena(sender, args, 0, arena -> {
            // check if arena is clone
            if(arena.getCloneParent() != null) {
                MessageBuilder.ofConfig(Message.ErrorAction_ArenaCloned).send(sender);
                return;
            }

            // only normal reg types are allowed
            if(!arena.getRegenerationType().isNormal()) {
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

            // check if blocks are still being saved
            if(arena.isSavingBlocks()) {
                MessageBuilder.ofConfig(Message.ArenaProblem_SavingBlocks).send(sender);
                return;
            }

            final RegenerationType prev = arena.getRegenerationType();
            // fromId gives null for an unknown id, and the next check treats that like a
            // disallowed type.
            final RegenerationType next = RegenerationType.fromId(args[1]);

            // only specific conversions
            if(next == null || !next.isNormal() || next == prev) {
                MessageBuilder.ofConfig(Message.ArenaConvert_OnlySpecifcTypes)
                        .setPlaceholder("arena", arena.getName())
                        .setPlaceholder("types", Arrays.stream(RegenerationType.values())
                                .filter(type -> type.isNormal() && type != prev)
                                .map(RegenerationType::getId)
                                .collect(Collectors.joining(", ")))
                        .send(sender);
                return;
            }

            arena.setRegenerationType(next);
            // World and corners are wiped because they belong to the old type; the cast makes the
            // null call resolve to the World-typed setWorld.
            arena.setWorld((World) null);
            arena.setWorldLoaded(false);
            arena.applyCorners(new XYZ(), new XYZ());
            arena.save();

            MessageBuilder.ofConfig(Message.ArenaConvert_Done)
                    .setPlaceholder("prev", prev.getId())
                    .setPlaceholder("new", next.getId())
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
        else if(args.length == 2) {
            // The arena may be unknown here, and then the filter lets every normal type through.
            final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(args[0]);
            final String[] values = Arrays.stream(RegenerationType.values())
                    .filter(type -> type.isNormal() && (arena == null || arena.getRegenerationType() != type))
                    .map(RegenerationType::getId)
                    .toArray(String[]::new);
            return completeFrom(args[1], values);
        }

        return Collections.emptyList();
    }
}
