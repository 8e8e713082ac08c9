package com.solrino.modules.listeners;

import com.solrino.modules.Settings;

/**
 * Callbacks for payment settings: loaded or failed, each flagged as the initial query or not, and
 * updated.
 */
public interface PaymentsListener {
    void onPaymentsReady(Settings settings, boolean isInitialQuery);

    void onPaymentsFailed(String error, boolean isInitialQuery);

    void onPaymentsUpdated(String message);
}
