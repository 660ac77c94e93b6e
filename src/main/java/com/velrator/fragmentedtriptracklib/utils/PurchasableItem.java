/*
 * Lists the in-app purchase items, each with its SKU, display order, unlock flag and image
 * resource fixed at declaration. Store details (title, price, description) and purchase state are
 * filled in later through setters. Because enum constants are single shared instances, those
 * values are visible everywhere in the process and stay until changed.
 */
package com.velrator.fragmentedtriptracklib.utils;

import com.velrator.fragmentedtriptracklib.R;

public enum PurchasableItem {
    unlock("unlock", 1, true, R.drawable.ic_love_it_unlock),
    coffee("coffee", 2, true, R.drawable.ic_love_it_coffee),
    burger("burger", 3, true, R.drawable.ic_love_it_burger),
    meal("meal", 4, true, R.drawable.ic_love_it_meal),
    romantic_meal("romantic_meal", 5, true, R.drawable.ic_love_it_romantic_meal);

    /**
     * In every declaration the SKU equals the constant's name.
     */
    private String mSku;
    private boolean mDoesUnlockIfPurchased;
    /**
     * Title, price and description stay null until they are set from store data.
     */
    private String mTitle;
    private String mPrice;
    private int mImageResId;
    private String mDescription;
    private int mOrder;
    /**
     * False until setPurchased is called.
     */
    private boolean mPurchased;

    /**
     * The order values run from 1 to 5 in declaration order, and every item is declared to unlock
     * when purchased.
     */
    PurchasableItem(String sku, int order, boolean doesUnlock, int imageRes) {
        mSku = sku;
        mImageResId = imageRes;
        mDoesUnlockIfPurchased = doesUnlock;
        mOrder = order;
    }

    public String getSku() {
        return mSku;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setPrice(String price) {
        this.mPrice = price;
    }

    public void setDecription(String description) {
        this.mDescription = description;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getImage() {
        return mImageResId;
    }

    public void setPurchased(boolean b) {
        this.mPurchased = b;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public boolean isDoesUnlockIfPurchased() {
        return mDoesUnlockIfPurchased;
    }

    public void setDoesUnlockIfPurchased(boolean mDoesUnlockIfPurchased) {
        this.mDoesUnlockIfPurchased = mDoesUnlockIfPurchased;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int mOrder) {
        this.mOrder = mOrder;
    }


}
