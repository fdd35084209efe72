// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.extension.extractor;

import com.djrapitops.plan.extension.DataExtension;
import com.djrapitops.plan.extension.annotation.PluginInfo;

public final class ExtensionExtractor {

    private final DataExtension extension;

    public ExtensionExtractor(DataExtension extension) {
        this.extension = extension;
    }

    public void validateAnnotations() {
        if (!extension.getClass().isAnnotationPresent(PluginInfo.class))
            throw new IllegalArgumentException(extension.getClass().getName() + " has no @PluginInfo");
    }
}
