// Stand-in for Cloud Firestore: an in-memory store of collections of documents for this process,
// started from the "firestore" part of firebase-seed.json.
package com.google.firebase.firestore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public class FirebaseFirestore {
    static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** collection -> document id (in id order) -> fields (plain values: Map, List, Long, Double, String, Boolean). */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();

    /**
     * Unlike Firestore, whose documents live on a server, this store starts each process from the
     * firestore part of firebase-seed.json, or empty without that file, and keeps nothing past the
     * process.
     */
    private FirebaseFirestore() {
        InputStream in = FirebaseFirestore.class.getClassLoader().getResourceAsStream("firebase-seed.json");
        if (in == null) return;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Object seed = fromJson(JsonParser.parseReader(reader).getAsJsonObject().get("firestore"));
            if (!(seed instanceof Map)) return;
            for (Map.Entry<String, Object> c : ((Map<String, Object>) seed).entrySet()) {
                for (Map.Entry<String, Object> d : ((Map<String, Object>) c.getValue()).entrySet()) {
                    write(c.getKey(), d.getKey(), (Map<String, Object>) d.getValue());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read firebase-seed.json", e);
        }
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    // ---- store ----

    synchronized Map<String, Object> read(String collection, String id) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        Map<String, Object> data = docs == null ? null : docs.get(id);
        return data == null ? null : copy(data);
    }

    /** Every document of the collection, in id order. */
    synchronized List<QueryDocumentSnapshot> readAll(String collection) {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                out.add(new QueryDocumentSnapshot(e.getKey(), copy(e.getValue())));
            }
        }
        return out;
    }

    synchronized void write(String collection, String id, Map<String, Object> data) {
        collections.computeIfAbsent(collection, k -> new TreeMap<>()).put(id, data);
    }

    /** Sets each field (a dotted name goes into nested maps); false when the document does not exist. */
    synchronized boolean update(String collection, String id, Map<String, Object> fields) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        Map<String, Object> data = docs == null ? null : docs.get(id);
        if (data == null) return false;
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String[] parts = f.getKey().split("\\.");
            Map<String, Object> node = data;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = (Map<String, Object>) next;
            }
            // A null value deletes the field here; Firestore stores a null and deletes only for
            // FieldValue.delete().
            if (f.getValue() == null) node.remove(parts[parts.length - 1]);
            else node.put(parts[parts.length - 1], f.getValue());
        }
        return true;
    }

    // ---- conversion ----

    /** A record becomes its fields (through Gson); whole numbers become Long, others Double. */
    static Object toPlain(Object value) {
        // Records go through Gson, not Firestore's class mapper, so a GeoPoint is stored as a
        // plain map of latitude and longitude, not a geo point.
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                Object v = fromJson(entry.getValue());
                // Null fields are dropped here, so a record's null member leaves no field, where
                // Firestore stores a null one.
                if (v != null) map.put(entry.getKey(), v);
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) list.add(fromJson(item));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        Number n = p.getAsNumber();
        if (n instanceof Double || n instanceof Float) return n.doubleValue();
        try {
            return Long.parseLong(n.toString());
        } catch (NumberFormatException notWhole) {
            return n.doubleValue();
        }
    }

    static Map<String, Object> copy(Map<String, Object> data) {
        return (Map<String, Object>) copyValue(data);
    }

    private static Object copyValue(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), copyValue(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) v) out.add(copyValue(item));
            return out;
        }
        return v;
    }
}
