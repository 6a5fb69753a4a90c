// Stands in for Play Billing's AcknowledgePurchaseResponseListener (told OK).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
