// Stand-in for Firebase Storage: a path of a file kept under <filesDir>/storage/.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path; // no leading or trailing "/"

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (p.length() > 0) p.append('/');
            p.append(segment);
        }
        return new StorageReference(p.toString());
    }

    /** Writes the bytes to the file now; the returned task is already complete. */
    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            File file = new File(FirebaseStorage.folder(), path);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new java.io.IOException("Cannot make folder " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            source.setResult(new UploadTask.TaskSnapshot(this));
        } catch (Exception e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /** A file:// address of the stored file; the task is already complete (callers wait on it in a loop). */
    public Task<Uri> getDownloadUrl() {
        try {
            File file = new File(FirebaseStorage.folder(), path);
            if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location " + path);
            return Tasks.forResult(Uri.fromFile(file));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
