// Stand-in for Firebase Realtime Database: the data a transaction reads and changes.
package com.google.firebase.database;

public class MutableData {
    Object value; // plain tree: Map, Long, Double, String, Boolean or null

    MutableData(Object value) {
        this.value = value;
    }

    /** Map&lt;String, Object&gt;, Long, Double, String, Boolean, or null when nothing is stored. */
    public Object getValue() {
        return MemoryTree.copy(value);
    }

    /** The value to store (a record is stored as its fields); null removes the location. */
    public void setValue(Object value) {
        this.value = MemoryTree.toPlain(value);
    }
}
