package com.solrino.modules.listeners;

import com.solrino.modules.OrderRequest;

import java.util.HashMap;

/**
 * Callbacks for order requests: the requests in a string-keyed map, an insertion message, or a
 * failure, each with a success flag.
 */
public interface OrdersRequestsListener {
    void onDeliveryRequestsReady(HashMap<String, OrderRequest> orderRequests, boolean isSuccessful);

    void onInsertionSuccess(String message, boolean isSuccessful);

    void onFailure(String error, boolean isSuccessful);
}
