// Stand-in for the Bukkit API (no registry here serves it): metadata of many subjects, one value per plug-in
// and key; subclasses say how a subject and key make one store key.
package org.bukkit.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public abstract class MetadataStoreBase<T> {

    private final Map<String, Map<Plugin, MetadataValue>> metadataMap = new ConcurrentHashMap<>();

    public synchronized void setMetadata(T subject, String metadataKey, MetadataValue newMetadataValue) {
        if (newMetadataValue == null)
            throw new IllegalArgumentException("Value cannot be null");
        final Plugin owningPlugin = newMetadataValue.getOwningPlugin();
        if (owningPlugin == null)
            throw new IllegalArgumentException("Plugin cannot be null");
        final String key = disambiguate(subject, metadataKey);
        metadataMap.computeIfAbsent(key, k -> new WeakHashMap<>(1)).put(owningPlugin, newMetadataValue);
    }

    public synchronized List<MetadataValue> getMetadata(T subject, String metadataKey) {
        final Map<Plugin, MetadataValue> entry = metadataMap.get(disambiguate(subject, metadataKey));
        if (entry == null)
            return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(entry.values()));
    }

    public synchronized boolean hasMetadata(T subject, String metadataKey) {
        return metadataMap.containsKey(disambiguate(subject, metadataKey));
    }

    public synchronized void removeMetadata(T subject, String metadataKey, Plugin owningPlugin) {
        if (owningPlugin == null)
            throw new IllegalArgumentException("Plugin cannot be null");
        final String key = disambiguate(subject, metadataKey);
        final Map<Plugin, MetadataValue> entry = metadataMap.get(key);
        if (entry == null)
            return;
        entry.remove(owningPlugin);
        if (entry.isEmpty())
            metadataMap.remove(key);
    }

    /**
     * A null plug-in is not rejected here, so the loop just finds nothing to invalidate; Bukkit
     * throws IllegalArgumentException for it.
     */
    public synchronized void invalidateAll(Plugin owningPlugin) {
        for (Map<Plugin, MetadataValue> values : metadataMap.values())
            if (values.containsKey(owningPlugin))
                values.get(owningPlugin).invalidate();
    }

    protected abstract String disambiguate(T subject, String metadataKey);
}
