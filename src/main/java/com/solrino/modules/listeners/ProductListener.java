package com.solrino.modules.listeners;

import com.solrino.modules.Product;

import java.util.ArrayList;

/**
 * Callbacks for reading and editing products; onProductsReady is overloaded for a whole list or a
 * single product.
 */
public interface ProductListener {
    void onProductsReady(ArrayList<Product> products);

    void onProductsReady(Product product);

    void onProductEdited(String message);

    void onProductDeleted(String message);

    void onFailure(String error);
}
