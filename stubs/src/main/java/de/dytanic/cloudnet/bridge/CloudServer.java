// Stand-in for the CloudNet 2 API (not served here).
package de.dytanic.cloudnet.bridge;

import de.dytanic.cloudnet.lib.server.ServerProcessMeta;
import de.dytanic.cloudnet.lib.server.ServerState;

public abstract class CloudServer {

    public static CloudServer getInstance() {
        return null;
    }

    public abstract ServerProcessMeta getServerProcessMeta();

    public abstract ServerState getServerState();

    public abstract void setServerState(ServerState state);

    public abstract void changeToIngame();

    public abstract int getMaxPlayers();

    public abstract void setMaxPlayers(int maxPlayers);

    public abstract String getMotd();

    public abstract void setMotd(String motd);

    public abstract void updateAsync();
}
