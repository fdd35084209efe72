// Stand-in for the CloudNet 2 API (not served here): this server as the cloud knows it; updateAsync sends it to the
// cloud (the stand-in logs it).
package de.dytanic.cloudnet.bridge;

import de.dytanic.cloudnet.lib.server.ServerProcessMeta;
import de.dytanic.cloudnet.lib.server.ServerState;

public class CloudServer {

    private final String serverId;
    private volatile ServerState serverState = ServerState.LOBBY;
    private volatile int maxPlayers;
    private volatile String motd;

    CloudServer(String serverId, int maxPlayers, String motd) {
        this.serverId = serverId;
        this.maxPlayers = maxPlayers;
        this.motd = motd;
    }

    public static CloudServer getInstance() {
        return CloudNetAPIPlugin.instance.server;
    }

    public ServerProcessMeta getServerProcessMeta() {
        return () -> () -> serverId;
    }

    public ServerState getServerState() {
        return serverState;
    }

    public void setServerState(ServerState state) {
        this.serverState = state;
    }

    public void changeToIngame() {
        this.serverState = ServerState.INGAME;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public void updateAsync() {
        CloudNetAPIPlugin.instance.getLogger().info("Server " + serverId + " sent to the cloud: state " + serverState
                + ", max players " + maxPlayers + ", motd " + motd);
    }
}
