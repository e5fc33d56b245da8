/*
 * Handles the two billing callbacks for one purchase flow. A failed purchase is only logged. A
 * successful one goes to the purchase manager, which finalizes it with the server on a background
 * thread and retries until that succeeds. Only then, back on the UI thread, is success recorded,
 * the purchase consumed with this object as the consume listener, and analytics logged.
 */
package com.galreto.android.titans.payments;

import com.galreto.android.titans.EventLogger;
import com.galreto.android.titans.Utils;

import java.util.HashMap;

public class GooglePlayPurchasingObserver implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {

    private final static String TAG = "GooglePlayPurchasingObserver";

    private final IabHelper iabHelper;
    private final PurchaseManager purchaseManager;

    public GooglePlayPurchasingObserver(IabHelper iabHelper, PurchaseManager purchaseManager) {
        this.iabHelper = iabHelper;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Utils.log(TAG, "Consumption finished for purchase: " + purchase + " with result: " + result);

        if(result.isSuccess()) {
            Utils.log(TAG, "Consumption was successful.");
        }

        // The statistic is recorded whether or not consumption succeeded.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("order_id", purchase.getOrderId());
        EventLogger.getInstance().logStatistic("consumption_complete", "purchase_manager", params);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
        Utils.log(TAG, "Purchase: " + purchase + " finished with result: " + result);

        // if we were disposed of in the meantime, quit.
        if(iabHelper == null) {
            return;
        }
        if(result.isFailure()) {
            Utils.log(TAG, "Error purchasing: " + result);
        } else {
            // Finalize the payment with the server, then consume the purchase.
                purchaseManager.finalizePaymentAsync(result, purchase, new PurchaseManager.OnFinalizePaymentFinishedListener() {
                    @Override
                    public void onFinalizePaymentFinished() {
                        Utils.log(TAG, "Purchase successful. Consuming.");
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("order_id", purchase.getOrderId());
                        EventLogger.getInstance().logStatistic("purchase_success", "purchase_manager", params);

                        // Consuming only after finalization means a purchase whose finalization
                        // keeps failing stays unconsumed. The inventory query at billing setup
                        // then finds it and finalizes it again.
                        iabHelper.consumeAsync(purchase, GooglePlayPurchasingObserver.this);

                        // This runs after consumeAsync has been called, not after consumption has
                        // finished.
                        purchaseManager.logPurchase(purchase);
                    }
                });
        }
    }
}
