// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer: an item's tags by NamespacedKey.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, value);
    }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        // A value stored under another type gives null here, whereas Paper's container throws
        // IllegalArgumentException.
        return type.cast(values.get(key));
    }

    public boolean has(NamespacedKey key, PersistentDataType<?> type) {
        return type.cast(values.get(key)) != null;
    }

    public Set<NamespacedKey> getKeys() {
        return values.keySet();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
