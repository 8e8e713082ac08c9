package com.solrino.modules.listeners;

import com.solrino.modules.Product;

import java.util.HashMap;

/**
 * Callbacks for reading a user's basket: the products in a string-keyed map, or an error, each
 * with a success flag.
 */
public interface UserBasketItemsListener {
    void onUserBasketItemsReady(HashMap<String, Product> products, boolean isSuccessful);

    void onUserBasketItemsFail(String error, boolean isSuccessful);
}
