/*
 * Handles the arena regenerate subcommand, which saves an arena's blocks again through
 * SaveBlocksOperation with the sender as executor. All arguments are joined into one arena name.
 * The wildcard * queues every eligible arena and regenerates them one per second on the server
 * scheduler. A single name is checked step by step and is forwarded when the arena lives on
 * another server. Both paths end in regenerateArena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.bukkit.scheduler.BukkitRunnable;

public class ArenaRegenerateCommand extends RemoteArenaCommandHandler {

    @Override
    public void onFire(CommandSenderWrapper sender, String label, String[] args) {
        if(args.length == 0) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        // check if args.length == 1 and name == '*'
        String arenaName = String.join(" ", args);
        RemoteArena remoteArena = ServiceRegistry.arenaManager.getArenaByName(arenaName);

        // An arena actually named * is looked up first and wins; * means all arenas only when no
        // such arena exists.
        if(remoteArena == null && arenaName.equals("*")) {
            // The bulk filter applies the same rules as the single path below: not a clone, a
            // normal regeneration type, a resolvable world and stopped status.
            final Queue<Arena2> arenaQueue = ServiceRegistry.arenaManager.getAll().stream()
                    .filter(arena -> arena.getCloneParent() == null && arena.getRegenerationType().isNormal() && arena.resolveWorld() != null
                            && arena.getStatus() == ArenaStatus.STOPPED)
                    .collect(Collectors.toCollection(ArrayDeque::new));
            MessageBuilder.ofConfig(Message.ArenaBulk_PerformingAction)
                    .setPlaceholder("amount", NumberUtil.formatNumber(arenaQueue.size()))
                    .send(sender);
            // The runnable takes one arena per run, first after 30 ticks and then every 20. Three
            // arenas are handled at ticks 30, 50 and 70, and the task cancels itself at tick 90
            // when poll returns null.
            new BukkitRunnable() {
                @Override
                public void run() {
                    final Arena2 arena2 = arenaQueue.poll();

                    if(arena2 == null) {
                        cancel();
                        return;
                    }

                    // An arena deleted while it waited in the queue is skipped.
                    if(arena2.asRemote().exists())
                        regenerateArena(arena2, sender);
                }
            }.runTaskTimer(MBedwars.instance, 30L, 20L);
            return;
        }

        if(remoteArena == null) {
            Message.sendArenaNotFound(sender, arenaName);
            return;
        }

        if(!remoteArena.isLocal()) {
            // Arenas on another server are not handled here; the arguments are handed to
            // forwardToRemoteArena instead.
            forwardToRemoteArena(sender, remoteArena, args, 0, true);
            return;
        }

        final Arena2 arena = (Arena2) remoteArena.getLocal().getNative();

        // check if arena is clone
        if(arena.getCloneParent() != null) {
            MessageBuilder.ofConfig(Message.ErrorAction_ArenaCloned).send(sender);
            return;
        }

        // check regeneration type
        if(!arena.getRegenerationType().isNormal()) {
            MessageBuilder.ofConfig(Message.ArenaType_NotSupported)
                    .setPlaceholder("type", arena.getRegenerationType().name())
                    .setPlaceholder("name", arena.getName())
                    .send(sender);
            return;
        }

        // check if arena has a world
        if(arena.resolveWorld() == null) {
            // REGION arenas take their world from the corner selection, so the hint names
            // setcorners; the other types name setworld.
            final String fixSubcommand = arena.getRegenerationType() == RegenerationType.REGION ? "setcorners" : "setworld";

            MessageBuilder.ofConfig(Message.Problem_Arena_World)
                    .setPlaceholder("arena", arena.getName())
                    .send(sender);
            sender.sendMessage(MessageBuilder.ofConfig(Message.FixProblemWith).done(sender) + "/" + getBukkitLabel(label) + " arena " + fixSubcommand + " " + arena.getName());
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

        regenerateArena(arena, sender);
    }

    /**
     * Verbose, so progress is reported to the sender. Unlike setcorners, isAuto is not set.
     */
    private void regenerateArena(Arena2 arena, CommandSenderWrapper sender) {
        SaveBlocksOperation.builder()
                .arena(arena)
                .executor(sender)
                .successMessage(true)
                .build().run();
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(CommandSenderWrapper sender, String[] args) {
        if(args.length == 0)
            return completeArenasOrWildcard();
        else if(args.length == 1)
            return completeArenasOrWildcard(args[0]);
        return Collections.emptyList();
    }
}
