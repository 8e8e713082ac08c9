// Stand-in for Firebase Realtime Database: an in-memory tree for this process (see MemoryTree).
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /**
     * Not in Firebase: the data at path as it is now, read on the calling thread, for the web
     * services stand-in, which answers on its own thread and cannot wait for the main looper.
     */
    public static DataSnapshot readNow(String path) {
        return MemoryTree.readNow(INSTANCE.getReference().child(path));
    }
}
