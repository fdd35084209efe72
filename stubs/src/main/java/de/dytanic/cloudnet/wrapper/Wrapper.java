// Stand-in for the CloudNet 3 API (not served here): the wrapper of this service.
package de.dytanic.cloudnet.wrapper;

import de.dytanic.cloudnet.driver.service.ServiceId;
import de.dytanic.cloudnet.ext.bridge.bukkit.BukkitCloudNetBridgePlugin;

public class Wrapper {

    private static final Wrapper INSTANCE = new Wrapper();

    private Wrapper() {
    }

    public static Wrapper getInstance() {
        return INSTANCE;
    }

    public ServiceId getServiceId() {
        final String name = BukkitCloudNetBridgePlugin.get().getServiceName();
        return () -> name;
    }

    public void publishServiceInfoUpdate() {
        BukkitCloudNetBridgePlugin.get().publish();
    }
}
