/*
 * Receives the two billing callbacks for one purchase flow. When a purchase finishes, it passes
 * the result to the PurchaseManager for server finalization whenever a helper was supplied. On
 * success it also starts consuming the purchase with this same object as the consume listener,
 * then logs it for analytics. Consumption outcomes are only logged.
 */
package com.galreto.android.titans.payments;

import com.galreto.android.titans.Utils;

public class GooglePlayPurchasingObserver implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
    private final IabHelper iabHelper;
    private final PurchaseManager purchaseManager;
    private static final String TAG = "GooglePlayPurchasingObserver";

    public GooglePlayPurchasingObserver(IabHelper iabHelper, PurchaseManager purchaseManager) {

        this.iabHelper = iabHelper;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Utils.log(TAG, "Consumption finished for purchase: " + purchase + " with result: " + result);

        if (result.isSuccess()) {
            Utils.log(TAG, "Consumption was successful.");
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Utils.log(TAG, "Purchase: " + purchase + " finished with result: " + result);

        // The field is final, so this only guards against a null helper passed to the constructor.
        if (iabHelper != null) {
            // Runs before the success check, so failed purchases also reach finalizePayment; that
            // method returns early when the purchase is null.
            purchaseManager.finalizePaymentAsync(result, purchase);

            if (result.isFailure()) {
                Utils.log(TAG, "Error purchasing: " + result);
            } else {
                Utils.log(TAG, "Purchase successful. Consuming.");

                // Passing this object makes onConsumeFinished the callback for the consumption.
                iabHelper.consumeAsync(purchase, this);
                purchaseManager.logPurchase(purchase);
            }
        }
    }
}
