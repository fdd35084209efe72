// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.extension.icon;

/**
 * Plan also has REGULAR and BRAND; only SOLID exists here.
 */
public enum Family {
    SOLID
}
