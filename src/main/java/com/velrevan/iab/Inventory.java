/*
 * Holds verified purchases keyed by SKU, as filled by IabHelper's inventory query.
 */
package com.velrevan.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned, by SKU, as the last inventory query found them.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    /**
     * Keys on the purchase's SKU, so a later purchase with the same SKU replaces the earlier one.
     */
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
