// Stand-in for the ReformCloud API (not served here).
package systems.reformcloud;

import systems.reformcloud.meta.CloudProcess;
import systems.reformcloud.meta.enums.ServerState;
import systems.reformcloud.meta.info.ServerInfo;

public class ReformCloudAPISpigot {

    private final String processName;
    private final ServerInfo serverInfo;

    ReformCloudAPISpigot(String processName, String motd) {
        this.processName = processName;
        this.serverInfo = new ServerInfo() {
            private volatile ServerState state = ServerState.READY;
            private volatile boolean full;
            private volatile int online;
            private volatile String text = motd;

            @Override
            public CloudProcess getCloudProcess() {
                return () -> processName;
            }

            @Override
            public ServerState getServerState() {
                return state;
            }

            @Override
            public void setServerState(ServerState newState) {
                state = newState;
            }

            @Override
            public boolean isFull() {
                return full;
            }

            @Override
            public void setFull(boolean newFull) {
                full = newFull;
            }

            @Override
            public int getOnline() {
                return online;
            }

            @Override
            public void setOnline(int count) {
                online = count;
            }

            @Override
            public String getMotd() {
                return text;
            }

            @Override
            public void setMotd(String motd) {
                text = motd;
            }
        };
    }

    public static ReformCloudAPISpigot getInstance() {
        return ReformCloudSpigotPlugin.instance.api;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /** Sends the server info to the cloud. */
    public void update() {
        ReformCloudSpigotPlugin.instance.getLogger().info("Process " + processName + " sent to the cloud: state " + serverInfo.getServerState()
                + ", full " + serverInfo.isFull() + ", online " + serverInfo.getOnline() + ", motd " + serverInfo.getMotd());
    }
}
