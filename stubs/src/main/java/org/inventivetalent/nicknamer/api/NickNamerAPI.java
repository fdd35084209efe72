// Stand-in for the NickNamer plug-in's API (not served here).
package org.inventivetalent.nicknamer.api;

public final class NickNamerAPI {

    private NickNamerAPI() {
    }

    public static NickManager getNickManager() {
        return null;
    }
}
