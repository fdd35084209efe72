// Stand-in server (no Minecraft server can be had here): persistent data by key, kept in a map.
package standin.server.world;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInPersistentDataContainer implements PersistentDataContainer {

    private final Map<String, Object> values;

    public StandInPersistentDataContainer() {
        this(new LinkedHashMap<>());
    }

    /** A container over that map (changes go to the map). */
    public StandInPersistentDataContainer(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Values are kept as given, with no PersistentDataType conversion or type check, unlike the
     * server.
     */
    public void set(NamespacedKey key, Object value) {
        values.put(key.toString(), value);
    }

    public Object get(NamespacedKey key) {
        return values.get(key.toString());
    }

    public boolean has(NamespacedKey key) {
        return values.containsKey(key.toString());
    }

    public void remove(NamespacedKey key) {
        values.remove(key.toString());
    }

    /** The raw values by key string. */
    public Map<String, Object> getRaw() {
        return values;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        final Set<NamespacedKey> keys = new LinkedHashSet<>();
        for (String key : values.keySet())
            keys.add(NamespacedKey.fromString(key));
        return keys;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInPersistentDataContainer && ((StandInPersistentDataContainer) obj).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
