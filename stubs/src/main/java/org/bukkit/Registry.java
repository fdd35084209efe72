// Stand-in for the Bukkit API (no registry here serves it): the keyed things of one kind, by key.
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Stream;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Attribute> ATTRIBUTE = new SimpleRegistry<>(Attribute.values());
    Registry<Biome> BIOME = new SimpleRegistry<>(Biome.values());
    Registry<EntityType> ENTITY_TYPE = new SimpleRegistry<>(EntityType.values());
    Registry<Sound> SOUNDS = new SimpleRegistry<>(Sound.values());

    T get(NamespacedKey key);

    default T match(String input) {
        // Spaces are kept in this stub, unlike Bukkit, which turns whitespace into underscores
        // before parsing the key.
        final NamespacedKey key = NamespacedKey.fromString(input.toLowerCase(java.util.Locale.ROOT));
        return key == null ? null : get(key);
    }

    default Stream<T> stream() {
        final java.util.List<T> all = new java.util.ArrayList<>();
        forEach(all::add);
        return all.stream();
    }

    /** A registry over a fixed set of values. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {

        private final java.util.List<T> values;

        @SafeVarargs
        public SimpleRegistry(T... values) {
            this.values = Arrays.asList(values);
        }

        @Override
        public T get(NamespacedKey key) {
            for (T value : values)
                if (value.getKey().equals(key))
                    return value;
            return null;
        }

        @Override
        public Iterator<T> iterator() {
            return values.iterator();
        }
    }
}
