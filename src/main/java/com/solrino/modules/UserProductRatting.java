/*
 * Models one user's rating of a product and recomputes a product's review summary from its
 * per-star counters. AddProductRatting reads productRates under each of the four product purpose
 * nodes in parallel. It writes the count, the average and the rounded average to every node that
 * has votes, and reports once, after all four reads have answered. FetchClientsReactions reads
 * every rating of one product, keyed by user id, in a single read.
 */
package com.solrino.modules;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solrino.modules.database.helper.FireBaseHelper;
import com.solrino.modules.listeners.UserProductRattingListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * One user's star rating and response for a product, stored at
 * KeyTableProductResponses/<productId>/<uid>.
 */
public class UserProductRatting implements Serializable {

    private static final String TAG = UserProductRatting.class.getSimpleName();

    public String productID;
    public int rate;
    public String userResponse;
    public long publishTimeMillis;
    public String userID;

    public UserProductRatting() {
    }

    /**
     * Called once Product.AddProductRatting has counted the star and stored the response. Updates
     * the product's review summary (itemReviewsCount, itemAverageRatting, itemAverageCount) from
     * its productRates counters. The rating does not carry the product's purpose, so every purpose
     * node is checked and the one holding productRates for this id is updated.
     */
    public static void AddProductRatting(final UserProductRattingListener userProductRattingListener, final UserProductRatting userProductRatting) {
        // A missing rating and a rating without a product id both fail at once, before any read.
        if (userProductRatting == null || userProductRatting.productID == null) {
            userProductRattingListener.onFailure("No product to rate");
            return;
        }

        final String[] purposes = {Product.KeyTableCategories, Product.KeyTableParents,
                Product.KeyTableChildren, Product.KeyTableSubChildren};
        // One-element arrays let the anonymous listeners change shared state, which captured
        // locals cannot. pending starts at 4 and falls by one per answered read. Firebase delivers
        // these callbacks on the main thread, so the counters are not changed concurrently.
        final int[] pending = {purposes.length};
        final boolean[] updated = {false};

        for (String purpose : purposes) {
            final DatabaseReference productRef = FirebaseDatabase.getInstance().getReference()
                    .child(Product.KeyTable).child(purpose).child(userProductRatting.productID);
            // Only productRates is read; the summary fields are written beside it under the same
            // product reference.
            productRef.child("productRates").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        ProductRates rates = FireBaseHelper.readSnapShotSingleObject(dataSnapshot, ProductRates.class);
                        if (rates != null) {
                            // The long cast on the first term makes the whole sum long. For
                            // example, one=0, two=1, three=0, four=0, five=1 gives a count of 2.
                            long count = (long) rates.one + rates.two + rates.three + rates.four + rates.five;
                            // With no votes there is no average; the node is left as it is and
                            // does not count as updated.
                            if (count > 0) {
                                // Each star count is weighted by its value; for the example above,
                                // (2 + 5) / 2 = 3.5, stored as "2", "3.5" and, since Math.round
                                // rounds halves up, "4".
                                double average = (rates.one + 2.0 * rates.two + 3.0 * rates.three
                                        + 4.0 * rates.four + 5.0 * rates.five) / count;
                                // All three values are stored as strings; the setValue calls are
                                // not awaited, so the final callback can come before these writes
                                // reach the server.
                                productRef.child("itemReviewsCount").setValue(String.valueOf(count));
                                productRef.child("itemAverageRatting").setValue(String.format(Locale.US, "%.1f", average));
                                productRef.child("itemAverageCount").setValue(String.valueOf(Math.round(average)));
                                updated[0] = true;
                            }
                        }
                    } catch (Exception e) {
                        // A mapping error on one purpose is only logged; done() still counts it
                        // down.
                        Log.e(TAG, null, e);
                    }
                    done();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, databaseError.getMessage());
                    // A cancelled read also counts down; otherwise the listener would never be
                    // called.
                    done();
                }

                // Calls the listener only when the last of the four reads has answered: success if
                // any purpose node was updated, otherwise "Product not found".
                private void done() {
                    pending[0]--;
                    if (pending[0] == 0) {
                        if (updated[0])
                            userProductRattingListener.onProductRattingAdded("Rating added");
                        else
                            userProductRattingListener.onFailure("Product not found");
                    }
                }
            });
        }
    }

    /**
     * Reads every user's rating of the product, keyed by user id.
     */
    public static void FetchClientsReactions(final UserProductRattingListener userProductRattingListener, Product product) {
        if (product == null || product.id == null) {
            userProductRattingListener.onFailure("No product");
            return;
        }

        // An absent node has no children, so a product nobody has rated gives an empty map, not a
        // failure.
        FirebaseDatabase.getInstance().getReference().child(Product.KeyTableProductResponses).child(product.id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        HashMap<String, UserProductRatting> userProductRattings = FireBaseHelper.readSnapShotHashMap(dataSnapshot, UserProductRatting.class);
                        userProductRattingListener.onProductRattingReady(userProductRattings);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        userProductRattingListener.onFailure(databaseError.getMessage());
                    }
                });
    }
}
