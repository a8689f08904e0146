// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: the type of a stored tag value.
package org.bukkit.persistence;

public final class PersistentDataType<T> {

    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }

    T cast(Object value) {
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
