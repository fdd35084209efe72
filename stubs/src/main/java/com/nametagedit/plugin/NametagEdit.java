// Stand-in for the NametagEdit plug-in's API (not served here).
package com.nametagedit.plugin;

import com.nametagedit.plugin.api.INametagApi;

public final class NametagEdit {

    private NametagEdit() {
    }

    public static INametagApi getApi() {
        return null;
    }
}
