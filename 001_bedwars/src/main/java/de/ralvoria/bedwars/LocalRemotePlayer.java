/*
 * Wraps one Bukkit player as a RemotePlayer for the single-server API. Queries are answered live
 * from the player object, the arena manager, the spectator manager and player metadata, and only
 * the name is stored. Equality depends on the wrapped player alone, so separate wrappers of the
 * same player compare equal. Server and hub actions go back through RemoteAPI.get().
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.api.remote.RemoteServer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;

@EqualsAndHashCode
public class LocalRemotePlayer implements RemotePlayer {

    @Getter private final Player player;
    /**
     * Holds the resolved name, or this reference itself when no name was found. It is left out of
     * equality so that caching does not change how the wrapper compares.
     */
    @EqualsAndHashCode.Exclude private final AtomicReference<Object> cachedName = new AtomicReference<>();

    public LocalRemotePlayer(Player player){
        this.player = player;
    }

    @Override
    public UUID getUniqueId(){
        return this.player.getUniqueId();
    }

    @Override
    public void sendMessage(String... messages){
        this.player.sendMessage(messages);
    }

    @Override
    public void sendMessage(BaseComponent... components){
        this.player.spigot().sendMessage(components);
    }

    @Override
    public RemoteServer getServer(){
        return RemoteAPI.get().getLocalServer();
    }

    @Override
    public RemoteArena getArena(){
        // Playing comes first: a player found in an arena is reported with that arena before
        // spectator sessions are checked, and the result is null when neither applies.
        Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(this.player);
        if(arena != null)
            return arena.asRemote();

        PlayerSession session = SpectatorManager.getSpectator(this.player);
        if(session != null)
            return session.getArena().asRemote();

        return null;
    }

    @Override
    public boolean isPlaying(){
        return ServiceRegistry.arenaManager.getArenaOfPlayer(this.player) != null;
    }

    @Override
    public boolean isSpectating(){
        return SpectatorManager.isSpectating(this.player);
    }

    @Override
    public boolean isOnline(){
        return this.player.isOnline();
    }

    @Override
    public boolean isLocal(){
        return true;
    }

    @Nullable
    @Override
    public Player asBukkit(){
        return this.player;
    }

    @Override
    public void connectTo(String server){
        Validate.notNull(server, "server");

        ServiceRegistry.bungeeChannel.connectPlayerWhenReady(this, server);
    }

    @Override
    public void sendToHub(){
        RemoteAPI.get().sendToHub(this);
    }

    @Override
    public Instant getLoginTime(){
        // Prefers the login time recorded in metadata; without it, the player's last-played value
        // is used, read as epoch milliseconds.
        final Instant instant = (Instant) ServiceRegistry.playerMetadata.get(this.player, PlayerAction.MetadataKey.LOGIN_TIME);

        return instant != null ? instant : Instant.ofEpochMilli(this.player.getLastPlayed());
    }

    // lazily resolved once; the reference itself stands for a null name
    @Override
    public String getName(){
        // Fast path without locking once a value has been cached.
        Object result = this.cachedName.get();

        if(result == null){
            synchronized(this.cachedName){
                // Read again under the lock, because another thread may have stored a value
                // between the first read and this point.
                result = this.cachedName.get();

                if(result == null){
                    final String rawName = BukkitLookup.getRealName(this.player);

                    // Storing the marker means a missing name is cached as well, so the real-name
                    // lookup runs only until a first value is stored.
                    result = rawName != null ? rawName : this.cachedName;
                    this.cachedName.set(result);
                }
            }
        }

        // Turns the marker back into null for callers.
        return result == this.cachedName ? null : (String) result;
    }
}
