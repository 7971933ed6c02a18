/*
 * Stand-in for Google Play billing's result of a setup, query or purchase: response 0 is success.
 */
package com.calteto.billing;

public class PurchaseResult {

    private final int response;

    public PurchaseResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
