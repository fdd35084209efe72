// Stand-in for the ReformCloud API (not served here).
package systems.reformcloud;

import systems.reformcloud.meta.info.ServerInfo;

public abstract class ReformCloudAPISpigot {

    public static ReformCloudAPISpigot getInstance() {
        return null;
    }

    public abstract ServerInfo getServerInfo();

    public abstract void update();
}
