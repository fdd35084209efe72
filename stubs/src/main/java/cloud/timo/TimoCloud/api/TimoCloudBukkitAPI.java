// Stand-in for the TimoCloud API (not served here).
package cloud.timo.TimoCloud.api;

import cloud.timo.TimoCloud.api.objects.ServerObject;

public interface TimoCloudBukkitAPI {

    ServerObject getThisServer();
}
