// Stand-in for the TimoCloud API (not served here).
package cloud.timo.TimoCloud.api;

import cloud.timo.TimoCloud.bukkit.TimoCloudBukkit;

public final class TimoCloudAPI {

    private static final TimoCloudBukkitAPI BUKKIT_API = () -> TimoCloudBukkit.getInstance().getThisServer();

    private TimoCloudAPI() {
    }

    public static TimoCloudBukkitAPI getBukkitAPI() {
        return BUKKIT_API;
    }
}
