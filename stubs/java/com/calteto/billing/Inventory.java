/*
 * Stand-in for Google Play billing's inventory: what the user owns, which is nothing unless a
 * test's own call says otherwise.
 */
package com.calteto.billing;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private static final Set<String> owned = new HashSet<>();

    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned) {
            owned.add(sku);
        } else {
            owned.remove(sku);
        }
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }
}
