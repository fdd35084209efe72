// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.component;

public abstract class ComponentService {

    public static ComponentService getInstance() {
        return null;
    }

    public abstract Component fromLegacy(String legacy);

    public abstract Component fromBungeeLegacy(String legacy);
}
