// Stand-in for Firebase Realtime Database: an immutable copy of the data at a location or query.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // plain tree: Map (children in query order), Long, Double, String, Boolean or null

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** Map&lt;String, Object&gt;, Long, Double, String, Boolean, or null when nothing is stored. */
    public Object getValue() {
        return MemoryTree.copy(value);
    }

    /** The stored fields mapped onto the class (through Gson); null when nothing is stored. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        return MemoryTree.GSON.fromJson(MemoryTree.GSON.toJsonTree(value), valueType);
    }

    /** The children in query order (key order without a query). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
