// Stand-in for the Parties plug-in's API (not served here).
package com.alessiodp.parties.api;

import com.alessiodp.parties.api.interfaces.PartiesAPI;

public final class Parties {

    private Parties() {
    }

    public static PartiesAPI getApi() {
        return null;
    }
}
