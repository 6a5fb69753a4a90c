/*
 * Starts the purchase query on the HomeActivity it was built with once the billing client reports
 * a successful setup; any other response code, and a disconnect, are ignored.
 */
package com.melvonex.a15minuterecipes

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class BillingSetupListener(private val activity: HomeActivity) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            activity.queryPurchases()
        }
    }

    override fun onBillingServiceDisconnected() {
    }
}
