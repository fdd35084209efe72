// Stand-in for the CloudSystem plug-in's API (not served here).
package de.devcubehd.cloudsystem.api;

import de.devcubehd.cloudsystem.CloudSystemPlugin;

public final class CloudSystemAPI {

    private static final BasicAPI BASIC_API = () -> CloudSystemPlugin.getInstance().getServerName();
    private static final PingAPI PING_API = ping -> CloudSystemPlugin.getInstance().setPing(ping);

    private CloudSystemAPI() {
    }

    public static BasicAPI getBasicAPI() {
        return BASIC_API;
    }

    public static PingAPI getPingAPI() {
        return PING_API;
    }
}
