// Stand-in for Firebase Realtime Database: a read-then-write of one location that no other write
// comes between (DatabaseReference.runTransaction).
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        /** Gets the data at the location now; returns the data to store there, or abort(). */
        Result doTransaction(MutableData currentData);

        /** Called once on the main thread; currentData is what the location holds afterwards. */
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final Object value; // plain, as MemoryTree stores it

        Result(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData.value);
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
