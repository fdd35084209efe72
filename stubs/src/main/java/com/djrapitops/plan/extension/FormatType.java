// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.extension;

public enum FormatType {
    NONE,
    TIME_MILLISECONDS
}
