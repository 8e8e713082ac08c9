// Stand-in for Cloud Firestore: a copy of one document as read from the in-memory store.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data; // null when the document does not exist

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** The fields (Long, Double, String, Boolean, Map), or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.copy(data);
    }

    Map<String, Object> data() {
        return data;
    }

    /** The fields mapped onto the class (through Gson), or null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        return FirebaseFirestore.GSON.fromJson(FirebaseFirestore.GSON.toJsonTree(data), valueType);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot { id=" + id + ", data=" + data + " }";
    }
}
