// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.server;

import java.net.InetAddress;
import org.bukkit.event.HandlerList;

public class ServerListPingEvent extends ServerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String hostname;
    private final InetAddress address;
    private String motd;
    private final int numPlayers;
    private int maxPlayers;

    public ServerListPingEvent(String hostname, InetAddress address, String motd, int numPlayers, int maxPlayers) {
        super(true);
        this.hostname = hostname;
        this.address = address;
        this.motd = motd;
        // Bukkit throws IllegalArgumentException when numPlayers is negative; this stub accepts
        // any count.
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public String getHostname() {
        return hostname;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
