// Stand-in for the CloudNet 2 API (not served here).
package de.dytanic.cloudnet.lib.server;

import de.dytanic.cloudnet.lib.service.ServiceId;

public interface ServerProcessMeta {

    ServiceId getServiceId();
}
