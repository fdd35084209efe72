// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.extension;

import java.util.Optional;

public abstract class ExtensionService {

    public static ExtensionService getInstance() {
        return null;
    }

    public abstract Optional<Caller> register(DataExtension extension);

    public abstract void unregister(DataExtension extension);
}
