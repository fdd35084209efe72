// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.capability;

public abstract class CapabilityService {

    public static CapabilityService getInstance() {
        return null;
    }

    public abstract boolean hasCapability(String capabilityName);
}
