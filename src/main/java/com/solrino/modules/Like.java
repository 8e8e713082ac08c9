package com.solrino.modules;

import java.io.Serializable;

/**
 * One user's vote on a product, stored at ProductLikes/<productId>/<uid>.
 */
public class Like implements Serializable {
    public String id;
    public String authorId;
    public long createdDate;
    /**
     * True for a like, false for a dislike.
     */
    public boolean postive;

    public Like() {
    }
}
