package com.dralatec.store.domain;

/**
 * An item of the store, known by its item id.
 */
public abstract class VirtualItem {

    private final String mItemId;

    protected VirtualItem(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }

    /**
     * Sets the item's balance.
     *
     * @param notify false posts no balance-changed event.
     */
    public abstract void resetBalance(int balance, boolean notify);
}
