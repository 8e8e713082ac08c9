package com.fentevik.soko.enums;

/**
 * What a row of a lazily loaded list holds: an item, or the loading indicator.
 */
public enum ItemType {
        ITEM,
        LOADING
}
