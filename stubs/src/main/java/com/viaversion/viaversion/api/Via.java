// Stand-in for the ViaVersion plug-in's API (not served here).
package com.viaversion.viaversion.api;

public final class Via {

    private Via() {
    }

    @SuppressWarnings("rawtypes")
    public static ViaAPI getAPI() {
        return null;
    }
}
