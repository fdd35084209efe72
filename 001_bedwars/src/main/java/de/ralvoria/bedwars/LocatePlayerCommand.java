/*
 * Finds the arena of an online player, including one known only through RemoteAPI, reports it and
 * lets a player sender spectate them. onFire validates the arguments, resolves the RemotePlayer
 * and stops when that player is in no arena. When the second argument is the spectate keyword and
 * spectating is allowed, it hands off to spectateInArena. Otherwise it sends a multi-line report
 * and, if spectating is allowed, a clickable line that reruns the command with the keyword.
 * spectateInArena chooses between a local arena spectator, a teleport in spectator mode, a remote
 * arena spectator, or a server connection through connectToServer.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class LocatePlayerCommand extends SubCommand2 {

    /**
     * Literal second argument that switches from reporting to spectating; the clickable command
     * and autocomplete reuse it.
     */
    public static final String SPECTATE_ARGUMENT = "spectate";

    @Override
    public void onFire(final CommandSender sender, final String label, final String[] args) {
        // The length check guards args[1], so this is safe to compute before the usage checks
        // below.
        final boolean wantsToSpectate = args.length >= 2 && args[1].equalsIgnoreCase(SPECTATE_ARGUMENT);
        final boolean isConsole = !(sender instanceof Player);

        if (args.length == 0) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label)
                    .send(sender);
            return;
        } else if (args.length >= 2 && !wantsToSpectate && !isConsole) {
            MessageBuilder.ofConfig(Message.Usage)
                    .setPlaceholder("usage", label + " " + SPECTATE_ARGUMENT)
                    .send(sender);
            return;
        }

        final String playerName = args[0];
        final RemotePlayer player = RemoteAPI.get().getOnlinePlayer(playerName);

        if (player == null) {
            MessageBuilder.ofConfig(Message.NotFound_Player)
                    .setPlaceholder("player", playerName)
                    .send(sender);
            return;
        }

        // The console is never treated as locating itself.
        final boolean isHimself = !isConsole && ((Player) sender).getUniqueId().equals(player.getUniqueId());
        final RemoteArena arena = player.getArena();

        if (arena == null) {
            MessageBuilder.ofConfig(Message.LocatePlayer_NotInArena)
                    .setPlaceholder("player", player.getName())
                    .setPlaceholder("uuid", player.getUniqueId())
                    .send(sender);
            return;
        }

        // Example: Alex running "locateplayer Steve spectate" while Steve's arena is RUNNING goes
        // to spectateInArena. The same command from Steve himself, or while the arena is in any
        // other status, falls through to the report.
        final boolean canSpectate = !isConsole && !isHimself && arena.getStatus() == ArenaStatus.RUNNING;

        // check if he is trying to spectate
        if (wantsToSpectate && canSpectate) {
            spectateInArena((Player) sender, player, arena);
            return;
        }

        // send message
        final List<String> lines = Arrays.stream(
                MessageBuilder.ofConfig(Message.LocatePlayer_InArena)
                        .done(sender).split("\\\\n")
        ).collect(Collectors.toCollection(ArrayList::new));

        // drop the server lines while the remote API is not active
        if (!RemoteAPI.get().isAPIActive())
            lines.removeIf(line -> line.contains("{server}"));

        MessageBuilder.ofLines(lines)
                .setPlaceholder("player", player.getName())
                .setPlaceholder("arena", arena.getName())
                .setPlaceholder("arena-status", ChatColor.stripColor(arena.getStatus().getSignName(sender)))
                .setPlaceholder("arena-players", arena.getPlayersCount())
                .setPlaceholder("arena-max-players", arena.getMaxPlayers())
                .setPlaceholder("uuid", player.getUniqueId())
                .setPlaceholder("server", player.getServer().getBungeeChannelName())
                .setPlaceholder("is-online", player.isOnline())
                .setPlaceholder("is-local", player.isLocal())
                .setPlaceholder("activity", player.isPlaying() ? "Playing" : (player.isSpectating() ? "Spectating" : "Unknown"))
                .send(sender);

        // allow him to spectate/connect
        if (canSpectate) {
            // Legacy colour codes in the configured text are turned into chat components so that a
            // click and a hover can be attached.
            final TextComponent msg = new TextComponent(
                    TextComponent.fromLegacyText(
                            MessageBuilder.ofConfig(Message.LocatePlayer_Click_To_Spectate)
                                    .setPlaceholder("player", player.getName())
                                    .done(sender)
                    )
            );

            // A click re-enters onFire with the keyword, and canSpectate is checked again at that
            // time.
            msg.setClickEvent(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/mbedwars locateplayer " + player.getName() + " " + SPECTATE_ARGUMENT
            ));
            msg.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    TextComponent.fromLegacyText(
                            MessageBuilder.ofConfig(Message.Click)
                                    .done(sender)
                    )
            ));

            // The empty message puts a blank line between the report and the clickable line.
            sender.sendMessage("");
            ((Player) sender).spigot().sendMessage(msg);
        }
    }

    /**
     * A local target is spectated through the arena's local counterpart when one exists; otherwise
     * the spectator is put in spectator mode and teleported to the target. For a remote target the
     * spectator is first resolved as a RemotePlayer, and the method returns silently if that
     * fails. A remote arena spectator is then attempted, with a server connection as the fallback.
     */
    private void spectateInArena(final Player spectator, final RemotePlayer toSpectate, final RemoteArena arena) {
        if (toSpectate.isLocal()) {
            final Player bukkitPlayer = toSpectate.asBukkit();
            final Arena localArena = arena != null ? arena.getLocal() : null;

            // A local target without a Bukkit player raises an exception instead of teleporting to
            // an unknown location.
            if (bukkitPlayer == null)
                throw new RuntimeException("Bukkit player is null!");

            // local arena
            if (localArena != null) {
                localArena.addSpectator(spectator, SpectateReason.LOCATE_PLAYER);

            // local player
            } else {
                spectator.setGameMode(GameMode.SPECTATOR);
                ServiceRegistry.teleportManager.teleport((Entity) spectator, bukkitPlayer.getLocation());
            }

        // remote player
        } else {
            final RemotePlayer remoteSpectator = RemoteAPI.get().getOnlinePlayer(spectator.getUniqueId());

            if (remoteSpectator == null)
                return;

            if (arena != null) {
                // Only an unsuccessful result moves the spectator to the target's server; a
                // successful one needs nothing more.
                arena.addSpectator(remoteSpectator, SpectateReason.LOCATE_PLAYER, (result) -> {
                    if (!result.wasSuccessful())
                        connectToServer(toSpectate, remoteSpectator);
                });

            } else {
                connectToServer(toSpectate, remoteSpectator);
            }
        }
    }

    /**
     * The connecting message is sent before the connect request, and the destination is the server
     * of arenaPlayer.
     */
    private void connectToServer(final RemotePlayer arenaPlayer, final RemotePlayer toConnect) {
        MessageBuilder.ofConfig(Message.Connecting_Server)
                .send(toConnect);

        toConnect.connectTo(arenaPlayer.getServer());
    }

    @Nullable
    @Override
    public List<String> onAutocomplete(final CommandSender sender, final String[] args) {
        // Player names are offered for the first argument, and the spectate keyword is offered
        // only to player senders at the second position.
        if (args.length == 0)
            return completePlayers(true);

        else if (args.length == 1)
            return completePlayers(true, args[0]);

        else if (args.length == 2 && sender instanceof Player)
            return completeFrom(args[1], SPECTATE_ARGUMENT);

        else
            return Collections.emptyList();
    }
}
