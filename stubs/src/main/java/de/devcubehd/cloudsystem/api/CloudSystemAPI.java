// Stand-in for the CloudSystem plug-in's API (not served here).
package de.devcubehd.cloudsystem.api;

public final class CloudSystemAPI {

    private CloudSystemAPI() {
    }

    public static BasicAPI getBasicAPI() {
        return null;
    }

    public static PingAPI getPingAPI() {
        return null;
    }
}
