// Stand-in for Firebase Realtime Database: the in-memory tree shared by every reference in this
// process, the listeners on it, and the conversion of records into plain values.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("unchecked")
public final class MemoryTree {
    static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private static final Object LOCK = new Object();
    private static final List<Registration> registrations = new ArrayList<>();
    /** Plain values only: HashMap (never empty), Long, Double, String, Boolean. */
    private static Map<String, Object> root = loadSeed();

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    private MemoryTree() {
    }

    // ---- seed and conversion ----

    private static Map<String, Object> loadSeed() {
        InputStream in = FirebaseDatabase.class.getClassLoader().getResourceAsStream("firebase-seed.json");
        if (in == null) return new HashMap<>();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Object tree = fromJson(JsonParser.parseReader(reader).getAsJsonObject().get("database"));
            return tree instanceof Map ? (Map<String, Object>) tree : new HashMap<>();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read firebase-seed.json", e);
        }
    }

    /** A record becomes its fields; integral numbers become Long, like Firebase. */
    static Object toPlain(Object value) {
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        Map<String, Object> map = new HashMap<>();
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                Object v = fromJson(entry.getValue());
                if (v != null) map.put(entry.getKey(), v);
            }
        } else if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object v = fromJson(array.get(i));
                if (v != null) map.put(String.valueOf(i), v);
            }
        } else {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            return number(p.getAsNumber());
        }
        return map.isEmpty() ? null : map; // an empty object is no data
    }

    private static Object number(Number n) {
        if (!(n instanceof Double) && !(n instanceof Float)) {
            try {
                return Long.parseLong(n.toString());
            } catch (NumberFormatException notIntegral) {
                // fall through to double
            }
        }
        double d = n.doubleValue();
        boolean whole = !Double.isInfinite(d) && d == Math.floor(d) && Math.abs(d) < 9.2e18;
        return whole ? (Object) (long) d : (Object) d;
    }

    /** Copy keeping each map's order. */
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** Copy with every map's children in key order. */
    private static Object sortedCopy(Object v) {
        if (!(v instanceof Map)) return v;
        List<String> keys = new ArrayList<>(((Map<String, Object>) v).keySet());
        keys.sort(MemoryTree::compareKeys);
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, sortedCopy(((Map<String, Object>) v).get(k)));
        return out;
    }

    // ---- ordering ----

    /** Keys that are 32-bit integers come first in numeric order, then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String s) {
        try {
            int i = Integer.parseInt(s);
            return String.valueOf(i).equals(s) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** null &lt; false &lt; true &lt; numbers &lt; strings &lt; objects; the Firestore stand-in orders by it too. */
    public static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    private static Object indexValue(Query q, Object child) {
        Object v = child;
        for (String segment : q.orderChild.split("/")) {
            if (segment.isEmpty()) continue;
            if (!(v instanceof Map)) return null;
            v = ((Map<String, Object>) v).get(segment);
        }
        return v;
    }

    private static int compareToBound(Query q, Object indexed, Object bound) {
        if (q.orderChild == null && bound instanceof String) return compareKeys((String) indexed, (String) bound);
        return compareValues(indexed, bound);
    }

    // ---- reading ----

    private static Object at(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(segment);
        }
        return node;
    }

    /** The data a query sees: its children ordered, filtered and limited, or the plain value. */
    private static Object view(Query q) {
        Object node = at(q.path);
        if (!(node instanceof Map)) return q.hasParams() ? null : node;
        List<Map.Entry<String, Object>> kids = new ArrayList<>(((Map<String, Object>) node).entrySet());
        kids.sort((a, b) -> {
            int c = q.orderChild == null ? 0 : compareValues(indexValue(q, a.getValue()), indexValue(q, b.getValue()));
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : kids) {
            Object indexed = q.orderChild == null ? e.getKey() : indexValue(q, e.getValue());
            if (q.hasStart && compareToBound(q, indexed, q.start) < 0) continue;
            if (q.hasEnd && compareToBound(q, indexed, q.end) > 0) continue;
            kept.add(e);
        }
        if (q.limitFirst > 0 && kept.size() > q.limitFirst) kept = kept.subList(0, q.limitFirst);
        if (q.limitLast > 0 && kept.size() > q.limitLast) kept = kept.subList(kept.size() - q.limitLast, kept.size());
        if (kept.isEmpty()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) out.put(e.getKey(), sortedCopy(e.getValue()));
        return out;
    }

    private static String keyOf(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The data a query sees now, read on the calling thread. */
    static DataSnapshot readNow(Query q) {
        synchronized (LOCK) {
            return new DataSnapshot(keyOf(q.path), view(q));
        }
    }

    static void readOnce(Query q, ValueEventListener listener) {
        DataSnapshot snapshot;
        synchronized (LOCK) {
            snapshot = new DataSnapshot(keyOf(q.path), view(q));
        }
        // A one-time read is answered from the in-memory tree and never waits on a network. In
        // Firebase, this can be delayed until data reaches the client.
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    // ---- listeners ----

    static void listen(Query q, ValueEventListener value, ChildEventListener child) {
        synchronized (LOCK) {
            Registration r = new Registration(q, value, child);
            registrations.add(r);
            r.last = view(q);
            if (value != null) postValue(r);
            else childEvents(r, Collections.<String, Object>emptyMap(), asMap(r.last));
        }
    }

    static void unlisten(Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.value == listener || r.child == listener) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private static void post(Registration r, Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r.active) event.run();
        });
    }

    private static void postValue(Registration r) {
        DataSnapshot snapshot = new DataSnapshot(keyOf(r.query.path), r.last);
        post(r, () -> r.value.onDataChange(snapshot));
    }

    private static Map<String, Object> asMap(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : Collections.<String, Object>emptyMap();
    }

    private static void childEvents(Registration r, Map<String, Object> before, Map<String, Object> after) {
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (after.containsKey(e.getKey())) continue;
            DataSnapshot removed = new DataSnapshot(e.getKey(), e.getValue());
            post(r, () -> r.child.onChildRemoved(removed));
        }
        List<String> keys = new ArrayList<>(after.keySet());
        List<String> oldOrder = new ArrayList<>(before.keySet());
        oldOrder.retainAll(after.keySet());
        List<String> newOrder = new ArrayList<>(keys);
        newOrder.retainAll(before.keySet());
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String previous = i == 0 ? null : keys.get(i - 1);
            DataSnapshot s = new DataSnapshot(key, after.get(key));
            if (!before.containsKey(key)) {
                post(r, () -> r.child.onChildAdded(s, previous));
                continue;
            }
            if (!Objects.equals(before.get(key), after.get(key))) post(r, () -> r.child.onChildChanged(s, previous));
            if (oldOrder.indexOf(key) != newOrder.indexOf(key)) post(r, () -> r.child.onChildMoved(s, previous));
        }
    }

    private static boolean isPrefix(List<String> a, List<String> b) {
        return a.size() <= b.size() && a.equals(b.subList(0, a.size()));
    }

    /** Tells every listener whose data may have changed with a write at path. */
    private static void changed(List<String> path) {
        for (Registration r : registrations) {
            if (!isPrefix(r.query.path, path) && !isPrefix(path, r.query.path)) continue;
            Object now = view(r.query);
            if (Objects.equals(now, r.last)) continue;
            Object before = r.last;
            r.last = now;
            if (r.value != null) postValue(r);
            else childEvents(r, asMap(before), asMap(now));
        }
    }

    // ---- writing ----

    static Task<Void> write(List<String> path, Object plain) {
        synchronized (LOCK) {
            put(path, plain);
            changed(path);
        }
        // The returned task has already succeeded when the caller gets it, because the write has
        // been applied in memory. In Firebase, the task from setValue or removeValue completes
        // only once the server confirms the write, and it can fail, for example when rules deny
        // it.
        return Tasks.forResult(null);
    }

    /** The handler reads and writes under the lock; its onComplete comes later on the main thread. */
    static void transact(Query q, Transaction.Handler handler) {
        boolean committed;
        DataSnapshot snapshot;
        synchronized (LOCK) {
            // In this stub the handler runs exactly once, under the lock, on the data currently
            // stored here. In Firebase, doTransaction may run several times and may first see null
            // or cached data before the server value arrives, so a handler written for this stub
            // can miss those retries.
            Transaction.Result result = handler.doTransaction(new MutableData(copy(at(q.path))));
            committed = result.isSuccess();
            if (committed) {
                put(q.path, result.value);
                changed(q.path);
            }
            snapshot = new DataSnapshot(keyOf(q.path), view(q));
        }
        // The error passed to onComplete is always null here, because this stub has no failure
        // path. In Firebase, a transaction that fails or is aborted by the server completes with a
        // DatabaseError.
        new Handler(Looper.getMainLooper()).post(() -> handler.onComplete(null, committed, snapshot));
    }

    private static void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>(); // parents.get(i) holds path.get(i)
        Map<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new HashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        for (int i = path.size() - 2; i >= 0 && node.isEmpty(); i--) {
            node = parents.get(i);
            node.remove(path.get(i));
        }
    }

    // ---- push keys ----

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] pushTail = new int[12];
    private static long lastPushTime;

    /** 8 characters of time then 12 random ones; within one millisecond the random part counts up. */
    static synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            for (int i = pushTail.length - 1; i >= 0; i--) {
                if (pushTail[i] < 63) {
                    pushTail[i]++;
                    break;
                }
                pushTail[i] = 0;
            }
        } else {
            for (int i = 0; i < pushTail.length; i++) pushTail[i] = RANDOM.nextInt(64);
        }
        lastPushTime = now;
        char[] key = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(pushTail[i]);
        return new String(key);
    }
}
