// Stand-in for the Geyser API (not served here).
package org.geysermc.api;

public final class Geyser {

    private Geyser() {
    }

    public static GeyserApiBase api() {
        return null;
    }
}
