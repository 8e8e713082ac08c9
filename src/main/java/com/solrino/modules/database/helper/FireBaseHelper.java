package com.solrino.modules.database.helper;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Maps Realtime Database snapshots and Firestore query results onto model classes, and turns text
 * into keys both stores accept.
 */
public class FireBaseHelper {

    private static final String TAG = FireBaseHelper.class.getSimpleName();

    /**
     * Longest key the Realtime Database accepts, in UTF-8 bytes.
     */
    private static final int MAX_KEY_BYTES = 768;

    /**
     * One element per direct child, in getChildren() order. An absent node gives an empty list. A
     * child that cannot be mapped onto cls is logged and skipped.
     */
    public static <T> ArrayList<T> readSnapShot(DataSnapshot dataSnapshot, Class<T> cls) {
        ArrayList<T> list = new ArrayList<>();
        if (dataSnapshot == null)
            return list;

        for (DataSnapshot child : dataSnapshot.getChildren()) {
            try {
                T value = child.getValue(cls);
                if (value != null)
                    list.add(value);
            } catch (Exception e) {
                Log.e(TAG, "Skipped " + child.getKey() + ": " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * One element per document of a successful query, in query order. A failed or missing result
     * gives an empty list.
     */
    public static <T> ArrayList<T> readSnapShot(Task<QuerySnapshot> task, Class<T> cls) {
        ArrayList<T> list = new ArrayList<>();
        QuerySnapshot querySnapshot = getResult(task);
        if (querySnapshot == null)
            return list;

        for (QueryDocumentSnapshot document : querySnapshot) {
            try {
                T value = document.toObject(cls);
                if (value != null)
                    list.add(value);
            } catch (Exception e) {
                Log.e(TAG, "Skipped " + document.getId() + ": " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * Direct children keyed by their key, in getChildren() order. An absent node gives an empty map.
     */
    public static <T> HashMap<String, T> readSnapShotHashMap(DataSnapshot dataSnapshot, Class<T> cls) {
        HashMap<String, T> map = new LinkedHashMap<>();
        if (dataSnapshot == null)
            return map;

        for (DataSnapshot child : dataSnapshot.getChildren()) {
            try {
                T value = child.getValue(cls);
                if (value != null)
                    map.put(child.getKey(), value);
            } catch (Exception e) {
                Log.e(TAG, "Skipped " + child.getKey() + ": " + e.getMessage());
            }
        }
        return map;
    }

    /**
     * Documents of a successful query keyed by document id, in query order.
     */
    public static <T> HashMap<String, T> readSnapShotHashMap(Task<QuerySnapshot> task, Class<T> cls) {
        HashMap<String, T> map = new LinkedHashMap<>();
        QuerySnapshot querySnapshot = getResult(task);
        if (querySnapshot == null)
            return map;

        for (QueryDocumentSnapshot document : querySnapshot) {
            try {
                T value = document.toObject(cls);
                if (value != null)
                    map.put(document.getId(), value);
            } catch (Exception e) {
                Log.e(TAG, "Skipped " + document.getId() + ": " + e.getMessage());
            }
        }
        return map;
    }

    /**
     * The value stored at the snapshot's path, or null when nothing is stored there.
     */
    public static <T> T readSnapShotSingleObject(DataSnapshot dataSnapshot, Class<T> cls) {
        if (dataSnapshot == null)
            return null;
        return dataSnapshot.getValue(cls);
    }

    /**
     * The document mapped onto cls, or null when the document does not exist.
     */
    public static <T> T readSnapShotSingleObject(DocumentSnapshot document, Class<T> cls) {
        if (document == null || !document.exists())
            return null;
        return document.toObject(cls);
    }

    /**
     * Turns text into a key that is legal both as a Realtime Database child and as a Firestore
     * document id. Characters neither store accepts (. # $ [ ] / and control characters) become
     * "_"; case and every other character are kept, so a key that is already legal, such as
     * "uid-@@-1234", comes back unchanged. Text longer than 768 UTF-8 bytes is cut and given a
     * hash of the whole text, so long texts that share a beginning still get different keys.
     * Formatting a formatted key changes nothing.
     */
    public static String fireBaseKeyFormater(String text) {
        if (text == null)
            return null;
        if (text.isEmpty())
            return "_";

        StringBuilder key = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            if (isForbidden(codePoint))
                key.append('_');
            else
                key.appendCodePoint(codePoint);
        }

        String result = key.toString();
        if (result.getBytes(StandardCharsets.UTF_8).length > MAX_KEY_BYTES) {
            String suffix = "-" + sha256(text);
            result = cutToBytes(result, MAX_KEY_BYTES - suffix.length()) + suffix;
        }

        // Firestore reserves ids of the form __name__.
        while (result.length() >= 4 && result.startsWith("__") && result.endsWith("__"))
            result = result.substring(1);

        return result;
    }

    private static QuerySnapshot getResult(Task<QuerySnapshot> task) {
        try {
            if (task == null || !task.isSuccessful())
                return null;
            return task.getResult();
        } catch (Exception e) {
            Log.e(TAG, "No query result: " + e.getMessage());
            return null;
        }
    }

    private static boolean isForbidden(int codePoint) {
        switch (codePoint) {
            case '.':
            case '#':
            case '$':
            case '[':
            case ']':
            case '/':
                return true;
        }
        // Control characters, and halves of surrogate pairs that have no partner.
        return codePoint < 0x20 || codePoint == 0x7F
                || (codePoint <= 0xFFFF && Character.isSurrogate((char) codePoint));
    }

    private static String cutToBytes(String text, int maxBytes) {
        int bytes = 0;
        int end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            int size = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + size > maxBytes)
                break;
            bytes += size;
            end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
