/*
 * Callbacks for adding or deleting an ad, each carrying a message or error text.
 */
package com.solrino.modules.listeners;

public interface AdsListener {
    void onAdAdded(String message);

    void onAdAddFailed(String error);

    void onAdAddDeleted(String message);
}
