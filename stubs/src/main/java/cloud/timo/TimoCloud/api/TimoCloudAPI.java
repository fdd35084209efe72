// Stand-in for the TimoCloud API (not served here).
package cloud.timo.TimoCloud.api;

public final class TimoCloudAPI {

    private TimoCloudAPI() {
    }

    public static TimoCloudBukkitAPI getBukkitAPI() {
        return null;
    }
}
