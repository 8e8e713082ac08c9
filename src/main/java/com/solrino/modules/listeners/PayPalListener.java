package com.solrino.modules.listeners;

/**
 * Receives the outcome of Transaction.TopUpWithPayPal on the main thread: the approval link, or
 * the error text, which is also shown as a toast.
 */
public interface PayPalListener {
    void onLinkReady(String link);

    void onFail(String error);
}
