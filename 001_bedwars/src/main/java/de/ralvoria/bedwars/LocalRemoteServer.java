/*
 * Describes this one server to the single-server remote API. It always reports itself as local,
 * online and the hub, and reads player counts, limits and versions straight from Bukkit and the
 * plugin. Arena and player listings go back to the LocalRemoteAPI given at construction, so both
 * objects hand out the same views. Commands run directly through the plugin's command wrapper, and
 * custom messages are refused.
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
     * Back-reference to the API object that created this server view.
     */
    private final LocalRemoteAPI api;

    public LocalRemoteServer(LocalRemoteAPI api){
        this.api = api;
    }

    @Override
    public Collection<? extends RemoteArena> getArenas(){
        return this.api.getArenas();
    }

    @Override
    public boolean isLocal(){
        return true;
    }

    @Override
    public boolean isOnline(){
        return true;
    }

    @Override
    public String getBungeeChannelName(){
        return ServiceRegistry.bungeeChannel.getServerName();
    }

    @Override
    public boolean isHub(){
        return true;
    }

    @Override
    public int getMinecraftVersion() {
        // Takes the minor part of the running server version from the version handler; the patch
        // level is reported separately below.
        return ServerVersion.getCurrentHandler().getMinorVersion();
    }

    @Override
    public int getMinecraftPatchVersion() {
        return ServerVersion.getCurrentHandler().getPatchVersion();
    }

    @Override
    public int getPlayersCount(){
        // Counted straight from Bukkit rather than from getPlayers, so no wrappers are built.
        return Bukkit.getOnlinePlayers().size();
    }

    @Override
    public Collection<? extends RemotePlayer> getPlayers() {
        return this.api.getOnlinePlayers();
    }

    @Override
    public int getMaxPlayersCount(){
        return Bukkit.getMaxPlayers();
    }

    @Override
    public int getAPIVersion(){
        return BedwarsAPI.getAPIVersion();
    }

    @Override
    public String getPluginVersion(){
        return BedwarsAPI.getPlugin().getDescription().getVersion();
    }

    @Override
    public void executeBedwarsCommand(RemotePlayer player, String label, String[] args){
        Validate.notNull(player, "player");
        Validate.notNull(label, "label");
        Validate.notNullDeep(args, "args");

        // Returns silently for offline players or players on another server; the cast below
        // expects the local wrapper.
        if(!player.isOnline() || !player.getServer().isLocal())
            return;

        // Runs the command as if the player had typed it, with no Command object. Any exception,
        // including a failed cast, is printed and not passed on to the caller.
        try {
            ServiceRegistry.commandWrapper.onCommand(((LocalRemotePlayer) player).getPlayer(), null, label, args);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void executeBedwarsCommandAsConsole(String label, String[] args){
        Validate.notNull(label, "label");
        Validate.notNullDeep(args, "args");

        // Same path as executeBedwarsCommand, but with the console as the sender and no player
        // checks.
        try {
            ServiceRegistry.commandWrapper.onCommand(Bukkit.getConsoleSender(), null, label, args);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void sendConsoleMessage(String... messages){
        Validate.notNull(messages, "messages");

        Bukkit.getConsoleSender().sendMessage(messages);
    }

    @Override
    public void sendCustomMessage(String channel, byte[] data){
        // Rejected for every channel and payload.
        throw new IllegalStateException("You may not send a custom message to the local server");
    }

    @Nullable
    @Override
    public RemoteArena getArenaByExactRealName(String name){
        // Looks the arena up by exact name through the game API and returns it as its remote view,
        // or null when none matches.
        return (RemoteArena) GameAPI.get().getArenaByExactName(name);
    }
}
