/*
 * Handles the setenabled subcommand, which opens an arena to players by setting LOBBY status or
 * shuts it down by setting STOPPED status. The first argument is an arena name or *, the second a
 * boolean, and * queues every local arena and processes one every three ticks. Each arena passes
 * through setRemoteArenaEnabled, which forwards non-local arenas to their server. It then reaches
 * setArenaEnabled, which checks for setup issues before enabling and stops running games
 * gracefully before disabling.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.event.arena.ArenaIssuesCheckEvent;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ArenaSetEnabledCommand extends RemoteArenaCommandHandler {

    @Override
    public void onFire(CommandSenderWrapper sender, String label, String[] args) {
        if(args.length < 2) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        }

        // check if is boolean
        final Boolean enable = NumberUtil.parseBoolean(args[1]);

        if(enable == null) {
            MessageBuilder.ofConfig(Message.Use_TrueOrFalse).send(sender);
            return;
        }

        if(args[0].equals("*")) {
            // The queue sits in an AtomicReference so the anonymous runnable can poll it; the
            // reference itself is never replaced.
            AtomicReference<Queue<RemoteArena>> arenaQueueRef = new AtomicReference<>(
                    RemoteAPI.get().getArenas().stream()
                            .filter(RemoteArena::isLocal)
                            .collect(Collectors.toCollection(ArrayDeque::new)));

            MessageBuilder.ofConfig(Message.ArenaBulk_PerformingAction)
                    .setPlaceholder("amount", NumberUtil.formatNumber(arenaQueueRef.get().size()))
                    .send(sender);

            // The runnable takes one arena per run, first after 30 ticks and then every 3 ticks.
            // Ten arenas finish by tick 57, and the task cancels at tick 60 on an empty poll.
            new BukkitRunnable() {
                @Override
                public void run() {
                    final RemoteArena remoteArena = arenaQueueRef.get().poll();

                    if(remoteArena == null) {
                        cancel();
                        return;
                    }

                    // Arenas removed while queued are skipped, and showName true makes issue
                    // headers name the arena they belong to.
                    if(remoteArena.exists())
                        setRemoteArenaEnabled(sender, remoteArena, enable, true);
                }
            }.runTaskTimer(MBedwars.instance, 30L, 3L);
            return;
        }

        // Unlike other subcommands, only args[0] is the name here, because args[1] holds the
        // boolean.
        RemoteArena remoteArena = ServiceRegistry.arenaManager.getArenaByName(args[0]);

        if(remoteArena == null) {
            Message.sendArenaNotFound(sender, args[0]);
            return;
        }

        setRemoteArenaEnabled(sender, remoteArena, enable, false);
    }

    private void setRemoteArenaEnabled(CommandSenderWrapper sender, RemoteArena remoteArena, boolean enable, boolean showName) {
        if(!remoteArena.isLocal()) {
            // The arguments are rebuilt from the real name and the boolean, e.g. ["Castle",
            // "false"], so the remote side gets the same shape as a single-arena call.
            forwardToRemoteArena(sender, remoteArena, new String[] { remoteArena.getRealName(), enable + "" }, 0);
            return;
        }

        final Arena2 arena = (Arena2) remoteArena.getLocal().getNative();

        setArenaEnabled(sender, arena, enable, showName);
    }

    private void setArenaEnabled(CommandSenderWrapper sender, Arena2 arena, boolean enable, boolean showName) {
        if(enable) {
            // Enabling goes ahead only with an empty issue set. Otherwise every issue is listed,
            // with its detail in dark red parentheses when it has one.
            final Set<ArenaIssuesCheckEvent.Issue> issues = arena.collectIssues(sender, true);

            if(issues.isEmpty()) {
                arena.setStatus(ArenaStatus.LOBBY);

                MessageBuilder.ofConfig(Message.Enabled_Arena)
                        .setPlaceholder("arena", arena.getName())
                        .send(sender);
            } else {
                sender.sendMessage(
                        MessageBuilder.ofConfig(Message.FixProblemsBeforeEnabled).done(sender)
                                + (showName ? ChatColor.GRAY + " (" + arena.getName() + ")" : ""));

                for(ArenaIssuesCheckEvent.Issue issue: issues) {
                    if(issue.getDetail() == null)
                        sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.RED + issue.getMessage());
                    else
                        sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.RED + issue.getMessage() + ChatColor.DARK_RED + " (" + issue.getDetail() + ")");
                }

            }
            return;
        }

        // check if arena in-game
        if(arena.getStatus() == ArenaStatus.RUNNING || arena.getStatus() == ArenaStatus.END_LOBBY) {
            if(arena.isSavingBlocks()) {
                MessageBuilder.ofConfig(Message.Regeneration_Fail_SavingBlocks)
                        .setPlaceholder("arena", arena.getName())
                        .send(sender);
                return;
            }

            // The delayed notice appears only if the graceful stop takes longer than 8 ticks,
            // because the stop callback cancels it.
            final BukkitTask task = Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
                MessageBuilder.ofConfig(Message.Disabling_Gracefully_Arena)
                        .setPlaceholder("arena", arena.getName())
                        .send(sender);
            }, 8L);

            arena.stopGracefully(result -> {
                arena.setStatus(ArenaStatus.STOPPED);
                task.cancel();

                MessageBuilder.ofConfig(Message.Disabled_Arena)
                        .setPlaceholder("arena", arena.getName())
                        .send(sender);
            }, sender);
            return;
        }

        arena.setStatus(ArenaStatus.STOPPED);

        MessageBuilder.ofConfig(Message.Disabled_Arena)
                .setPlaceholder("arena", arena.getName())
                .send(sender);
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(CommandSenderWrapper sender, String[] args) {
        if(args.length == 0)
            return completeArenasOrWildcard();
        else if(args.length == 1)
            return completeArenasOrWildcard(args[0]);
        else if(args.length == 2)
            return completeFrom(args[1], new String[] { "true", "false" });
        return Collections.emptyList();
    }
}
