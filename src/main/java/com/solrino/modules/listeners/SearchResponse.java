package com.solrino.modules.listeners;

import com.solrino.modules.Product;

import java.util.ArrayList;

/**
 * Shape of a search service answer; data carries the products of its {"data": [...]} body.
 */
public class SearchResponse {
    public ArrayList<Product> data;

    public SearchResponse() {
    }
}
