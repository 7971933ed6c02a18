/*
 * Stand-in for Google Play billing (the store is not rebuilt here). It answers unpaid: setup
 * succeeds, the inventory owns nothing, a purchase flow finishes with a failure and
 * handleActivityResult handles nothing. Only a test's own call to Inventory.setOwned makes an
 * item owned, and only a test's own call to setServiceAvailable makes setup fail.
 */
package com.calteto.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static boolean serviceAvailable = true;

    private final Context context;
    private final String publicKey;
    private boolean setupDone;
    private boolean disposed;

    public BillingHelper(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    public void startSetup(InitListener listener) {
        setupDone = serviceAvailable && !disposed;
        listener.onSetupFinished(setupDone
                ? new PurchaseResult(RESULT_OK)
                : new PurchaseResult(RESULT_BILLING_UNAVAILABLE));
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void queryInventory(InventoryListener listener) throws BillingException {
        checkSetupDone("queryInventory");
        listener.onInventoryLoaded(new PurchaseResult(RESULT_OK), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                   String extraData) throws BillingException {
        checkSetupDone("launchPurchaseFlow");
        listener.onPurchaseFinished(new PurchaseResult(RESULT_USER_CANCELED), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void checkSetupDone(String operation) throws BillingException {
        if (!setupDone) {
            throw new BillingException("Billing is not set up: cannot " + operation + ".");
        }
    }

    public interface InitListener {
        void onSetupFinished(PurchaseResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(PurchaseResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(PurchaseResult result, Purchase info);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }
}
