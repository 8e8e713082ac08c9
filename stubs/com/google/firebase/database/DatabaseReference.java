// Stand-in for Firebase Realtime Database: a location in the in-memory tree of this process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    /** A path with "/" goes down several levels. */
    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) p.add(segment);
        }
        return new DatabaseReference(Collections.unmodifiableList(p));
    }

    /** A child with a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(MemoryTree.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores the value (a record is stored as its fields); null removes the location. */
    public Task<Void> setValue(Object value) {
        return MemoryTree.write(path, MemoryTree.toPlain(value));
    }

    public Task<Void> removeValue() {
        return MemoryTree.write(path, null);
    }

    /** Runs the handler on the data here with no other write between its read and its write. */
    public void runTransaction(Transaction.Handler handler) {
        MemoryTree.transact(this, handler);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
