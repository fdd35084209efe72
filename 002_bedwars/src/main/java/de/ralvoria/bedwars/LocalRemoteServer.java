/*
 * Presents this server through the RemoteServer interface, answering from Bukkit's live state and
 * the plugin's globals instead of from messages. It keeps the RemoteAPIImpl that created it and
 * forwards arena listing to it. Commands go straight to the shared command wrapper on the calling
 * thread. Sending a custom message to itself is refused.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.api.remote.RemoteServer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Collection;

import org.bukkit.Bukkit;

public class LocalRemoteServer implements RemoteServer {

    /**
     * Owning API; used here only to list arenas.
     */
    private final RemoteAPIImpl api;

    public LocalRemoteServer(final RemoteAPIImpl api) {
        this.api = api;
    }

    @Override
    public Collection<? extends RemoteArena> getArenas() {
        return api.getArenas();
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public String getBungeeChannelName() {
        return BedwarsGlobals.bungeeChannel.getChannelName();
    }

    @Override
    public boolean isHub() {
        return true;
    }

    @Override
    public int getPlayersCount() {
        return Bukkit.getOnlinePlayers().size();
    }

    @Override
    public int getMaxPlayersCount() {
        return Bukkit.getMaxPlayers();
    }

    @Override
    public int getAPIVersion() {
        return BedwarsAPI.getAPIVersion();
    }

    @Override
    public String getPluginVersion() {
        return BedwarsAPI.getPlugin().getDescription().getVersion();
    }

    @Override
    public void executeBedwarsCommand(final RemotePlayer player, final String label, final String[] args) {
        // The arguments are checked before the online and locality test, so a null argument fails
        // even for an offline player.
        Validate.notNull(player, "player");
        Validate.notNull(label, "label");
        Validate.notNullDeep(args, "args");

        // Commands run only for players on this server; for anyone else the call returns silently,
        // with no feedback.
        if (!player.isOnline() || !player.getServer().isLocal())
            return;

        try {
            // The cast assumes a local online player is a BukkitRemotePlayer. A
            // ClassCastException, like any exception from the handler, is caught below and only
            // printed. The command argument is passed as null.
            BedwarsGlobals.commandWrapper.onCommand(
                    ((BukkitRemotePlayer) player).getPlayer(),
                    null,
                    label,
                    args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void executeBedwarsCommandAsConsole(final String label, final String[] args) {
        Validate.notNull(label, "label");
        Validate.notNullDeep(args, "args");

        try {
            BedwarsGlobals.commandWrapper.onCommand(
                    Bukkit.getConsoleSender(),
                    null,
                    label,
                    args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendConsoleMessage(final String... lines) {
        // Only the array itself is checked here.
        Validate.notNull(lines, "messages");

        Bukkit.getConsoleSender().sendMessage(lines);
    }

    @Override
    public void sendCustomMessage(final String subChannel, final byte[] data) {
        // Throws for every argument.
        throw new IllegalStateException("You may not send a custom message to the local server");
    }

    @Override
    public @Nullable RemoteArena getArenaByExactRealName(final String realName) {
        // Unlike the RemoteAPIImpl lookups, there is no null check on realName here; the game API
        // result is cast to RemoteArena.
        return (RemoteArena) GameAPI.get().getArenaByExactName(realName);
    }
}
