/*
 * Callbacks for cart changes: a product added or deleted, and a quantity update that succeeded or
 * failed.
 */
package com.solrino.modules.listeners;

public interface CartListener {
    void onProductAdded(String message);

    void onProductDeleted(String message);

    void onQtyUpdateFail(String error);

    void onQtyUpdated(String message);
}
