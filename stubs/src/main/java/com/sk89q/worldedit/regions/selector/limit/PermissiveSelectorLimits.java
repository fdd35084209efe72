// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.regions.selector.limit;

/** No limits. */
public final class PermissiveSelectorLimits implements SelectorLimits {

    private static final PermissiveSelectorLimits INSTANCE = new PermissiveSelectorLimits();

    private PermissiveSelectorLimits() {
    }

    public static PermissiveSelectorLimits getInstance() {
        return INSTANCE;
    }
}
