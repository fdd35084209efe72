/*
 * Adapts a Bukkit Player on this server to the RemotePlayer interface, so code written against the
 * remote API can handle local players like any other. Identity and messaging calls go straight to
 * the wrapped Player. Arena state is read from BedwarsGlobals and SpectatorManager. Server moves
 * go through RemoteAPI and the bungee channel. Lombok generates equals and hashCode from the
 * player field.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.api.remote.RemoteServer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

@EqualsAndHashCode
public class BukkitRemotePlayer implements RemotePlayer {

    @Getter private final Player player;

    public BukkitRemotePlayer(Player player){
        this.player = player;
    }

    @Override
    public String getName(){
        return player.getName();
    }

    @Override
    public UUID getUniqueId(){
        return player.getUniqueId();
    }

    @Override
    public void sendMessage(String... message){
        player.sendMessage(message);
    }

    @Override
    public void sendMessage(BaseComponent... message){
        player.spigot().sendMessage(message);
    }

    @Override
    public RemoteServer getServer(){
        return RemoteAPI.get().getLocalServer();
    }

    @Override
    public RemoteArena getArena(){
        // A player in an arena is resolved first. Only if there is none is the spectator map
        // checked, and a player in neither yields null.
        final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(player);

        if(arena != null)
            return arena.getRemote();

        final SpectatorImpl spectator = SpectatorManager.spectators.get(player);

        if(spectator != null)
            return spectator.getArena().asRemote();

        return null;
    }

    @Override
    public boolean isPlaying(){
        // Spectators count as not playing here, even though getArena still returns the arena they
        // watch.
        return BedwarsGlobals.getArenaOfPlayer(player) != null;
    }

    @Override
    public boolean isSpectating(){
        return SpectatorManager.spectators.containsKey(player);
    }

    @Override
    public boolean isOnline(){
        return player.isOnline();
    }

    @Override
    public boolean isLocal(){
        // The wrapped Player is a local Bukkit object, so this is fixed to true.
        return true;
    }

    @Nullable
    @Override
    public Player asBukkit(){
        return player;
    }

    @Override
    public void connectTo(String server){
        // A null server name is rejected before it reaches the bungee channel.
        Validate.notNull(server, "server");
        BedwarsGlobals.bungeeChannel.connect(this, server);
    }

    @Override
    public void sendToHub(){
        RemoteAPI.get().sendToHub(this);
    }

    @Override
    public long getLoginTime(){
        // The loop returns the first metadata value stored under this key. If there is none, the
        // loop body never runs and the player's last-played time from Bukkit is used instead.
        for(final MetadataValue meta : player.getMetadata("mbedwars:login_time"))
            return meta.asLong();

        return player.getLastPlayed();
    }
}
