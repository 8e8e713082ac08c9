package com.solrino.modules.listeners;

import com.solrino.modules.UserProductRatting;

import java.util.HashMap;

/**
 * AddProductRatting ends in onProductRattingAdded or onFailure; FetchClientsReactions ends in
 * onProductRattingReady, with ratings keyed by user id, or in onFailure.
 */
public interface UserProductRattingListener {
    void onProductRattingAdded(String message);

    void onFailure(String error);

    void onProductRattingReady(HashMap<String, UserProductRatting> userProductRattings);
}
