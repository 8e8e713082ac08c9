/*
 * Contract for items that carry and change an ItemType tag.
 */
package com.fentevik.soko.enums;

public interface LazyLoading {
    public ItemType getItemType();
    public void setItemType(ItemType type);
}
