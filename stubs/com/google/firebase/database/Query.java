// Stand-in for Firebase Realtime Database: a location with an optional order, range and limit,
// read from the in-memory tree of this process.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final List<String> path;
    String orderChild;          // null: children in key order
    boolean hasStart, hasEnd;
    Object start, end;          // compared with the ordered value (or the key without orderByChild)
    int limitFirst, limitLast;  // 0: no limit

    Query(List<String> path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    /**
     * Firebase throws on a second order; here the later orderByChild replaces the first.
     */
    public Query orderByChild(String path) {
        Query q = copy();
        q.orderChild = path;
        return q;
    }

    public Query startAt(String value) {
        return range(true, value, false, null);
    }

    public Query startAt(double value) {
        return range(true, value, false, null);
    }

    public Query endAt(String value) {
        return range(false, null, true, value);
    }

    public Query endAt(double value) {
        return range(false, null, true, value);
    }

    public Query equalTo(String value) {
        return range(true, value, true, value);
    }

    public Query equalTo(double value) {
        return range(true, value, true, value);
    }

    public Query equalTo(boolean value) {
        return range(true, value, true, value);
    }

    /**
     * A repeated start or end bound replaces the earlier one here; Firebase throws instead.
     */
    private Query range(boolean setStart, Object startValue, boolean setEnd, Object endValue) {
        Query q = copy();
        if (setStart) {
            q.hasStart = true;
            q.start = startValue;
        }
        if (setEnd) {
            q.hasEnd = true;
            q.end = endValue;
        }
        return q;
    }

    /**
     * Zero means no limit and both limits can be set here; Firebase throws for a non-positive or
     * second limit.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    boolean hasParams() {
        return orderChild != null || hasStart || hasEnd || limitFirst > 0 || limitLast > 0;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryTree.readOnce(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryTree.listen(this, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryTree.listen(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryTree.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryTree.unlisten(listener);
    }
}
