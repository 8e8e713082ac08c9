// Stand-in for Cloud Firestore: one document of a collection in the in-memory store of this process.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    /** Replaces the document with the fields of the record or map. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        Object plain = FirebaseFirestore.toPlain(data);
        if (!(plain instanceof Map)) throw new IllegalArgumentException("A document must be a record or a map, not " + data);
        db.write(collection, id, (Map<String, Object>) plain);
        return Tasks.forResult(null);
    }

    /** Sets the given fields (pairs of name and value); fails when the document does not exist. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) throw new IllegalArgumentException("Fields and values must come in pairs");
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, FirebaseFirestore.toPlain(value));
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], FirebaseFirestore.toPlain(moreFieldsAndValues[i + 1]));
        }
        if (!db.update(collection, id, fields)) {
            return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + collection + "/" + id));
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, db.read(collection, id)));
    }
}
