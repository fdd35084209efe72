// Stand-in for the CloudNet 3 API (not served here).
package de.dytanic.cloudnet.wrapper;

import de.dytanic.cloudnet.driver.service.ServiceId;

public abstract class Wrapper {

    public static Wrapper getInstance() {
        return null;
    }

    public abstract ServiceId getServiceId();

    public abstract void publishServiceInfoUpdate();
}
