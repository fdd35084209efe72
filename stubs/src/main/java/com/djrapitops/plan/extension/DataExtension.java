// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.extension;

public interface DataExtension {

    default CallEvents[] callExtensionMethodsOn() {
        return new CallEvents[]{CallEvents.PLAYER_JOIN, CallEvents.PLAYER_LEAVE};
    }
}
