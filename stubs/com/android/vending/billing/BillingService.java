package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app store's in-app billing service, which cannot be had here. It answers
 * unpaid: nothing is owned, a purchase does not complete and a restore finds nothing. Only a
 * test's own call to setOwned marks a product owned; a purchase of such a product then completes.
 * Every product is listed at one price, as a store console would list it.
 */
public class BillingService {
    public static final String PRICE = "149,00 \u20bd";
    public static final String PRICE_CURRENCY_CODE = "RUB";
    public static final int PRICE_AMOUNT_MICROS = 149000000;

    private static final Set<String> owned = new HashSet<>();

    /** For tests only: the store's record that this account bought the product. */
    public static synchronized void setOwned(String productId, boolean isOwned) {
        if (isOwned) owned.add(productId); else owned.remove(productId);
    }

    public static synchronized boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    /** Returns true when the purchase completed, which it does only for a product already owned. */
    public static boolean purchase(String productId) {
        return isOwned(productId);
    }

    public static synchronized List<String> getOwnedProducts() {
        return new ArrayList<>(owned);
    }
}
