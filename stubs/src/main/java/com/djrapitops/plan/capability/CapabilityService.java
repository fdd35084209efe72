// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.capability;

import com.djrapitops.plan.PlanPlugin;

public class CapabilityService {

    private static final CapabilityService INSTANCE = new CapabilityService();

    private CapabilityService() {
    }

    public static CapabilityService getInstance() {
        return INSTANCE;
    }

    /**
     * Only the stub's three names give true.
     */
    public boolean hasCapability(String capabilityName) {
        return PlanPlugin.getInstance().hasCapability(capabilityName);
    }
}
