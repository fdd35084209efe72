package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.NotNull;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * A ConcurrentMap that accepts null values by storing each value wrapped in an Optional inside a
 * ConcurrentHashMap and unwrapping it on the way out. Empty Optionals equal each other, so null
 * values can be found, compared and removed like any other value. Keys pass through unchanged, so
 * ConcurrentHashMap's rejection of null keys still applies.
 */
public class NullSafeConcurrentMap<K, V> implements Serializable, ConcurrentMap<K, V> {

    private final Map<K, Optional<V>> backingMap = new ConcurrentHashMap<>();

    @Override
    public int size() {
        return backingMap.size();
    }

    @Override
    public boolean isEmpty() {
        return backingMap.isEmpty();
    }

    @Override
    public boolean containsKey(final Object key) {
        return backingMap.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        // Wrapping the argument lets a null search find keys mapped to null.
        return backingMap.containsValue(wrap(value));
    }

    @Override
    public V get(final Object key) {
        // A missing key and a key mapped to null both give null; containsKey tells them apart.
        return unwrap(backingMap.get(key));
    }

    @Nullable
    @Override
    public V put(final K key, final V value) {
        return unwrap(backingMap.put(key, wrap(value)));
    }

    @Override
    public V remove(final Object key) {
        return unwrap(backingMap.remove(key));
    }

    @Override
    public void putAll(@NotNull final Map<? extends K, ? extends V> m) {
        for (Entry<? extends K, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public void clear() {
        backingMap.clear();
    }

    @NotNull
    @Override
    public Set<K> keySet() {
        // Live view of the backing keys, so removing from it removes entries from the map.
        return backingMap.keySet();
    }

    @NotNull
    @Override
    public Collection<V> values() {
        // A new list built from the current values; changes to it don't write back.
        return backingMap.values().stream()
                .map(NullSafeConcurrentMap::unwrap)
                .collect(Collectors.toList());
    }

    @NotNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        // A new set of copied entries, so setValue on them doesn't change the map.
        return backingMap.entrySet().stream()
                .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(), unwrap(entry.getValue())))
                .collect(Collectors.toSet());
    }

    @Override
    public V putIfAbsent(@NotNull final K key, final V value) {
        return unwrap(backingMap.putIfAbsent(key, wrap(value)));
    }

    @Override
    public boolean remove(@NotNull final Object key, final Object value) {
        return backingMap.remove(key, wrap(value));
    }

    @Override
    public boolean replace(@NotNull final K key, @NotNull final V oldValue, @NotNull final V newValue) {
        // Both values are wrapped, so the comparison falls to equals on the contents, and null old
        // values work too.
        return backingMap.replace(key, wrap(oldValue), wrap(newValue));
    }

    @Override
    public V replace(@NotNull final K key, @NotNull final V value) {
        return unwrap(backingMap.replace(key, wrap(value)));
    }

    private static <T> Optional<T> wrap(@Nullable T value) {
        return Optional.ofNullable(value);
    }

    private static <T> T unwrap(@Nullable Optional<T> value) {
        // A null Optional means the key was absent, which also maps to null.
        return value != null ? value.orElse(null) : null;
    }
}
