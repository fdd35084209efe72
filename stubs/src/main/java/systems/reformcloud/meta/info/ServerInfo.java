// Stand-in for the ReformCloud API (not served here).
package systems.reformcloud.meta.info;

import systems.reformcloud.meta.CloudProcess;
import systems.reformcloud.meta.enums.ServerState;

public interface ServerInfo {

    CloudProcess getCloudProcess();

    ServerState getServerState();

    void setServerState(ServerState state);

    boolean isFull();

    void setFull(boolean full);

    int getOnline();

    void setOnline(int online);

    String getMotd();

    void setMotd(String motd);
}
