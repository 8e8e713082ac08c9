package com.solrino.modules.listeners;

/**
 * Reports only whether an object exists, not the object itself.
 */
public interface OnObjectExistListener<T> {
    void onDataChanged(boolean exists);
}
