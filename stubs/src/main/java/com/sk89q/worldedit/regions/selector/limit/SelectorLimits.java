// Stand-in for the WorldEdit API (not served here): what the plug-in and its WorldEdit libraries call.
package com.sk89q.worldedit.regions.selector.limit;

/** Limits on the points a selection may hold. */
public interface SelectorLimits {
}
