// Stand-in for Cloud Firestore: filters, order and limit over one collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.MemoryTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    private static final class Filter {
        final String field;
        final boolean equal; // false: not equal
        final Object value;

        Filter(String field, boolean equal, Object value) {
            this.field = field;
            this.equal = equal;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore db;
    final String collection;
    private final List<Filter> filters = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private long limit = -1;

    Query(FirebaseFirestore db, String collection) {
        this.db = db;
        this.collection = collection;
    }

    private Query copy() {
        Query q = new Query(db, collection);
        q.filters.addAll(filters);
        q.orders.addAll(orders);
        q.limit = limit;
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.filters.add(new Filter(field, true, FirebaseFirestore.toPlain(value)));
        return q;
    }

    public Query whereNotEqualTo(String field, Object value) {
        Query q = copy();
        q.filters.add(new Filter(field, false, FirebaseFirestore.toPlain(value)));
        return q;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orders.add(new Order(field, direction));
        return q;
    }

    /**
     * Zero gives no documents and a negative value means no limit here; Firestore throws
     * IllegalArgumentException for any limit below one.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /** Runs the query now. Documents missing an ordered field are left out, like Firestore. */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> kept = new ArrayList<>();
        for (QueryDocumentSnapshot doc : db.readAll(collection)) {
            if (matches(doc.data())) kept.add(doc);
        }
        // Only orderBy fields and then the id set the order here; Firestore also orders first by a
        // whereNotEqualTo field.
        boolean descendingIds = !orders.isEmpty() && orders.get(orders.size() - 1).direction == Direction.DESCENDING;
        kept.sort((a, b) -> {
            for (Order o : orders) {
                int c = MemoryTree.compareValues(field(a.data(), o.field), field(b.data(), o.field));
                if (c != 0) return o.direction == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return descendingIds ? -c : c;
        });
        if (limit >= 0 && kept.size() > limit) kept = new ArrayList<>(kept.subList(0, (int) limit));
        return Tasks.forResult(new QuerySnapshot(kept));
    }

    private boolean matches(Map<String, Object> data) {
        for (Filter f : filters) {
            Object v = field(data, f.field);
            // A missing field reads as null, so whereEqualTo(field, null) also keeps documents
            // without the field, unlike Firestore.
            if (f.equal && !sameValue(v, f.value)) return false;
            if (!f.equal && (v == null || sameValue(v, f.value))) return false;
        }
        for (Order o : orders) {
            if (field(data, o.field) == null) return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Object field(Map<String, Object> data, String path) {
        Object v = data;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<String, Object>) v).get(part);
        }
        return v;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return MemoryTree.compareValues(a, b) == 0;
        return Objects.equals(a, b);
    }
}
