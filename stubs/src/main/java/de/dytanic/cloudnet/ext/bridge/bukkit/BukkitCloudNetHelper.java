// Stand-in for the CloudNet 3 API (not served here).
package de.dytanic.cloudnet.ext.bridge.bukkit;

/**
 * All empty here; CloudNet's helper changes this service's state and extra text.
 */
public final class BukkitCloudNetHelper {

    private BukkitCloudNetHelper() {
    }

    public static void changeToIngame() {
    }

    public static void setState(String state) {
    }

    public static void setExtra(String extra) {
    }
}
