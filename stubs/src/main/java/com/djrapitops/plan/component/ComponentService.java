// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.component;

import com.djrapitops.plan.PlanPlugin;

public class ComponentService {

    private static final ComponentService INSTANCE = new ComponentService();

    private ComponentService() {
    }

    public static ComponentService getInstance() {
        return INSTANCE;
    }

    /** The component of a text with "&" colour codes. */
    public Component fromLegacy(String legacy) {
        // Codes stay unparsed here, unlike Plan.
        return new PlanPlugin.TextComponent(legacy);
    }

    /** The component of a text with "§" colour codes. */
    public Component fromBungeeLegacy(String legacy) {
        return new PlanPlugin.TextComponent(legacy);
    }
}
