// Stand-in for Firebase Storage: files kept in the app's own files folder, under <filesDir>/storage/.
package com.google.firebase.storage;

import android.app.Application;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** The folder of stored files. No Context is passed in, so the running Application is asked
     *  for through ActivityThread.currentApplication() (answers on a device and under Robolectric). */
    static File folder() throws Exception {
        Application app = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (app == null) throw new IllegalStateException("No running Application to keep stored files in");
        return new File(app.getFilesDir(), "storage");
    }
}
