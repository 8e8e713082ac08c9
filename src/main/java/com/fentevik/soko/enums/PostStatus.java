/*
 * Two outcomes a post change can report: updated or removed.
 */
package com.fentevik.soko.enums;

public enum PostStatus {
        UPDATED,
        REMOVED
}
