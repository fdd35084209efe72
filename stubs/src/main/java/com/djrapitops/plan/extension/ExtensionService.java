// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.extension;

import com.djrapitops.plan.PlanPlugin;

import java.util.Optional;

public class ExtensionService {

    private static final ExtensionService INSTANCE = new ExtensionService();

    private ExtensionService() {
    }

    public static ExtensionService getInstance() {
        return INSTANCE;
    }

    /** Registers the extension; IllegalArgumentException when it is not made right. */
    public Optional<Caller> register(DataExtension extension) {
        // Never empty, unlike Plan for disabled extensions.
        return Optional.of(PlanPlugin.getInstance().register(extension));
    }

    public void unregister(DataExtension extension) {
        PlanPlugin.getInstance().unregister(extension);
    }
}
