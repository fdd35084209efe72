// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.extension.extractor;

import com.djrapitops.plan.component.Component;
import com.djrapitops.plan.extension.DataExtension;
import com.djrapitops.plan.extension.annotation.ComponentProvider;
import com.djrapitops.plan.extension.annotation.NumberProvider;
import com.djrapitops.plan.extension.annotation.PluginInfo;
import com.djrapitops.plan.extension.annotation.StringProvider;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

public final class ExtensionExtractor {

    private final DataExtension extension;

    public ExtensionExtractor(DataExtension extension) {
        this.extension = extension;
    }

    /**
     * IllegalArgumentException unless the extension has @PluginInfo and each provider method is public, takes the
     * player's UUID and returns what its annotation provides (String, long, Component).
     */
    public void validateAnnotations() {
        final Class<?> type = extension.getClass();
        if (!type.isAnnotationPresent(PluginInfo.class))
            throw new IllegalArgumentException(type.getName() + " has no @PluginInfo");
        for (Method method : type.getDeclaredMethods()) {
            final Class<?> returns = method.isAnnotationPresent(StringProvider.class) ? String.class
                    : method.isAnnotationPresent(NumberProvider.class) ? long.class
                    : method.isAnnotationPresent(ComponentProvider.class) ? Component.class : null;
            if (returns == null)
                continue;
            if (!Modifier.isPublic(method.getModifiers()))
                throw new IllegalArgumentException(method + " is not public");
            // Unlike Plan, which also accepts a provider that takes the player's name as a String
            // or takes nothing for server values, this stub allows only one UUID parameter.
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != UUID.class)
                throw new IllegalArgumentException(method + " does not take the player's UUID");
            if (method.getReturnType() != returns)
                throw new IllegalArgumentException(method + " does not return " + returns.getSimpleName());
        }
    }
}
