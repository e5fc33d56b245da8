package com.galreto.android.titans.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galreto.android.titans.App;
import com.galreto.android.titans.AuthenticationInfo;
import com.galreto.android.titans.BaseConfig;
import com.galreto.android.titans.EventLogger;
import com.galreto.android.titans.R;
import com.galreto.android.titans.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives Google Play in-app billing. It sets up the helper, starts purchase flows, and sends each
 * purchase to the payment treasurer with backoff retries before consuming it. It also reports
 * transactions to Google Analytics.
 */
public class PurchaseManager {

    public interface OnFinalizePaymentFinishedListener {
        public void onFinalizePaymentFinished();
    }

    private static final String TAG = "PurchaseManager";

    // Request code for the purchase flow.
    private static final int RC_REQUEST = 2257183;

    /**
     * Static, and overwritten by every constructor call, so all instances post to the URL given
     * most recently.
     */
    public static String TREASURER_URL;

    // Our interface to the in-app billing Google Play API.
    private IabHelper iabHelper = null;

    // Used for the backoff retry system.
    private int retryDelay = 1;

    // Single-threaded worker manager for handling scheduled tasks.
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * At most one retry is pending at any time; scheduling a new one replaces the previous one.
     */
    private ScheduledFuture<?> retryPaymentTask = null;

    public Activity activity;

    public PurchaseManager(Activity mainActivity, String treasurerUrl, String publicKey) {
        activity = mainActivity;
        TREASURER_URL = treasurerUrl;

        // Create the IabHelper instance.
        iabHelper = new IabHelper(activity, publicKey);

        initIabHelper(iabHelper);
    }

    /**
     * Sets up in-app billing and finalizes any purchases still present in the inventory.
     */
    public void initIabHelper(IabHelper iabHelper) {
        // A single instance of ConsumeFinishedListener shared by all inventory purchases.
        final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Utils.log(TAG, "Purchase consumption complete.");

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("order_id", purchase.getOrderId());
                EventLogger.getInstance().logStatistic("consumption_complete", "purchase_manager", params);
            }
        };

        // Listener that's called when we finish querying the items and subscriptions we own
        final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Utils.log(TAG, "Inventory Query complete.");

                // If we were disposed of in the meantime, quit.
                if(iabHelper == null) {
                    return;
                }

                if(result.isFailure()) {
                    // Handle failure.
                    Utils.log(TAG, "Failed to query inventory with result: " + result);
                } else {
                    Utils.log(TAG, "Inventory query was successful!");

                    // Check for approved purchases and finalize the payment with our server if we find some.
                    List<Purchase> purchases = inventory.getAllPurchases();
                    // A null list is skipped; an empty list finalizes nothing.
                    if(purchases != null) {
                        Utils.log(TAG, "Attempting to finalize all existing purchases.");

                        for(final Purchase purchase : purchases) {
                            // Each owned purchase is finalized on its own thread and consumed only
                            // after the server answers 200.
                            finalizePaymentAsync(result, purchase, new OnFinalizePaymentFinishedListener() {
                                @Override
                                public void onFinalizePaymentFinished() {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("order_id", purchase.getOrderId());
                                    params.put("inventory_query", "true");
                                    EventLogger.getInstance().logStatistic("purchase_success", "purchase_manager", params);

                                    // Once we've finished finalizing payment, consume the purchase.
                                    iabHelper.consumeAsync(purchase, consumeFinishedListener);
                                }
                            });
                        }
                    }
                }
            }
        };

        // Listener for when we've setup IABHelper by connecting to Google Play Services.
        IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Utils.log(TAG, "IabHelper setup complete. Result:" + result.toString());

                if (iabHelper == null) {
                    return;
                }

                if (!result.isSuccess()) {
                    return;
                }

                // IABHelper was set up successfully.
                Utils.log(TAG, "Querying inventory.");

                iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
            }
        };

        // Setup is asynchronous. The inventory query runs only after setup succeeds; a failed
        // setup is logged and nothing else happens.
        iabHelper.startSetup(iabSetupFinishedListener);
    }

    public void startPurchaseFlow(String productId) {
        Utils.log(TAG, "Starting purchase flow for productId: " + productId);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("product_id", productId);
        EventLogger.getInstance().logStatistic("start_purchase_flow", "purchase_manager", params);

        // Blocking network call on the caller's thread. On any server failure it yields "0", and
        // the flow is still launched with that value as extra data.
        final String orderId = createPayment(productId);

        try {
            if(iabHelper.checkSetupDone()) {
                // The hosting activity must forward its results to onActivityResult below, or the
                // helper never calls the observer.
                iabHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, new GooglePlayPurchasingObserver(iabHelper, this), orderId);
            } else {
                Utils.log(TAG, "Error: Unable to launch purchase flow since the setup check failed.");
                // Let the user know that they weren't able to launch the purchase flow.
                showUnsupportedBillingApiDialog();
            }
        } catch(IllegalStateException exception) {
            Utils.log(TAG, "Exception occurred while trying to launch purchase flow: " + exception.getMessage());
        }
    }

    /**
     * Creates a payment via the Treasurer API for the provided productId.
     * @param productId - Product id to create payment for.
     * @return orderId received from Treasurer for created payment, "0" if none returned.
     */
    public String createPayment(String productId) {
        Utils.log(TAG, "Creating payment for product_id: " + productId);

        final HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("product_id", productId);
        EventLogger.getInstance().logStatistic("payment_create", "purchase_manager", eventParams);

        // Update inventory
        try {
            // The refreshed inventory is discarded. Any failure is only printed so payment
            // creation continues.
            Inventory inventory = iabHelper.queryInventory(true, Arrays.asList(productId));
            inventory.getSkuDetails(productId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prepare a new HTTP client
        HttpClient httpClient = new DefaultHttpClient();
        // Reuses the platform's default HTTP user agent string.
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));

        // Set up request
        HttpPost postRequest = new HttpPost(TREASURER_URL);

        String deviceToken = AuthenticationInfo.getCredentialToken(this.activity);
        String usysDeviceInfo = AuthenticationInfo.getUsysDeviceInfo(this.activity);

        // Returned unchanged on IO or JSON failure, or when the response has no order_id.
        String orderId = "0";

        try {
            // Prepare data to send in request body
            List<NameValuePair> payload = new ArrayList<NameValuePair>();
            payload.add(new BasicNameValuePair("pid", productId));
            payload.add(new BasicNameValuePair("credential_token", deviceToken));
            payload.add(new BasicNameValuePair("usys_device_info", usysDeviceInfo));
            UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(payload);
            postRequest.setEntity(postEntity);

            // Send request
            HttpResponse httpResponse = httpClient.execute(postRequest);
            String jsonResponse = parseJson(httpResponse.getEntity().getContent());
            JSONObject orderObject = new JSONObject(jsonResponse);

            // optString returns "0" when the key is absent.
            orderId = orderObject.optString("order_id", "0");
            Utils.log(TAG, "Received order_id: " + orderId);

            final HashMap<String, String> orderIdEventParams = new HashMap<String, String>();
            orderIdEventParams.put("order_id", orderId);
            EventLogger.getInstance().logStatistic("received_order_id", "purchase_manager", orderIdEventParams);
        } catch (IOException e) {
            Utils.log(TAG, "Failed to create payment: " + e);
        } catch (JSONException e) {
            Utils.log(TAG, "Failed to parse order_id from JSON response.");
        } finally {
            // Releases connections on success and on both failure paths.
            httpClient.getConnectionManager().shutdown();
        }

        return orderId;
    }

    /** Finalizes a payment by sending it to the Payment Treasurer. */
    public void finalizePayment(IabResult result, Purchase purchase, OnFinalizePaymentFinishedListener listener) {
        Utils.log(TAG, "Attempting to finalize payment.");

        HashMap<String, String> params = new HashMap<String, String>();
        if(result != null) {
            params.put("result", result.toString());
        }
        EventLogger.getInstance().logStatistic("finalize_payment", "purchase_manager", params);

        // The purchase object was null. We can't continue, so log it and return.
        if(purchase == null) {
            Utils.log(TAG, "Error during finalization: The purchase object was null!");
            return;
        }

        // Get the purchase data JSON and the signature.
        String JSONIABData = purchase.getOriginalJson();
        String JSONIABSignature = purchase.getSignature();

        HttpClient httpClient = new DefaultHttpClient();
        // Sends the platform's default http.agent string as the user agent.
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
        HttpPut httpPut = new HttpPut(TREASURER_URL);

        // Get the authentication credentials.
        String signature = AuthenticationInfo.getCredentialToken(activity);
        String deviceInfo = AuthenticationInfo.getUsysDeviceInfo(activity);

        try {
            // Gather all the data to send to the payment treasurer.
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("app", BaseConfig.GAME_NAME_CONSTANT));
            data.add(new BasicNameValuePair("signed_data", JSONIABData));
            data.add(new BasicNameValuePair("signature", JSONIABSignature));
            data.add(new BasicNameValuePair("credential_token", signature));
            data.add(new BasicNameValuePair("usys_device_info", deviceInfo));

            // Try sending the data to the Treasurer.
            httpPut.setEntity(new UrlEncodedFormEntity(data));
            HttpResponse response = httpClient.execute(httpPut);

            // If it was successful, the status code will be 200 (OK).
            // Any other response we'll assume hasn't gone through, and retry the payment.
            if (response.getStatusLine().getStatusCode() == (HttpStatus.SC_OK)) {

                // The payment was sent successfully. Notify the activity on the UI thread since this runs on a background thread.
                if(listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinalizePaymentFinished();
                        }
                    });
                }

            } else {
                // If we received a response code that wasn't HTTP.SC_OK, assume that it failed,
                // and retry the payment.
                Utils.log(TAG, "Finalize payment response was not 200. Scheduling retry.");
                retryPayment(result, purchase, listener);
            }

            Utils.log(TAG, "Payment finalization successful.");
        } catch (Exception e) {
            Utils.log(TAG, "Finalizing payment failed with exception: " + e + " - Scheduling retry.");
            // If an exception was thrown, we should try again at an exponential backoff interval.
            retryPayment(result, purchase, listener);
        } finally {
            // Runs on success, failure and exception alike; a new client is built for every
            // attempt, including retries.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Each call starts a new thread so the treasurer request never blocks the UI. Retries then run
     * on the single worker thread, not on this one.
     */
    public void finalizePaymentAsync(final IabResult result, final Purchase purchase, final OnFinalizePaymentFinishedListener listener) {
        // The Payment Treasurer call should run on its own thread so that it doesn't block the UI.
        // Launch a new background worker for it.
        Thread uploadPurchaseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                finalizePayment(result, purchase, listener);
            }
        });

        uploadPurchaseThread.start();
    }

    /** Retries finalizing payment after an exponential backoff. */
    private void retryPayment(final IabResult result, final Purchase purchase, final OnFinalizePaymentFinishedListener listener) {

        Runnable retryPaymentAttempt = new Runnable() {
            @Override
            public void run() {
                finalizePayment(result, purchase, listener);
            }
        };

        // Set the delay to the next power of 2. Max-out at 30s, so that it doesn't wait too long.
        retryDelay = Math.min(retryDelay * 2, 30);

        // If a retryPaymentTask already exists, cancel it.
        if(retryPaymentTask != null) {
            Utils.log(TAG, "Cancelling existing retry payment task.");
            // Passing true interrupts the attempt if it is already running.
            retryPaymentTask.cancel(true);
            retryPaymentTask = null;
        }

        // The worker has a single thread, so scheduled attempts never run at the same time as each
        // other.
        retryPaymentTask = worker.schedule(retryPaymentAttempt, retryDelay, TimeUnit.SECONDS);
        Utils.log(TAG, "Retrying payment in " + retryDelay + " seconds.");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("retry_delay", Integer.toString(retryDelay));
        EventLogger.getInstance().logStatistic("retry_payment", "purchase_manager", params);
    }

    /**
     * Joins the lines of the stream without separators, so "a" and "b" on two lines become "ab".
     * The stream is closed here; a failure to close is only logged.
     */
    private static String parseJson(InputStream inputStream) {
        Scanner scanner = new Scanner(inputStream);
        StringBuilder jsonStringBuilder = new StringBuilder();

        while (scanner.hasNext()) {
            jsonStringBuilder.append(scanner.nextLine());
        }

        try {
            inputStream.close();
        } catch (IOException exception) {
            Utils.log(TAG, "Received IOException while attempting to close input stream.");
        }

        return jsonStringBuilder.toString();
    }

    /**
     * Returns true only when the helper handled the result. It returns false once the helper has
     * been disposed, so the caller handles the result itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(iabHelper != null) {
            return iabHelper.handleActivityResult(requestCode, resultCode, data);
        } else {
            return false;
        }
    }

    /** Call this when the Activity containing PurchaseManager needs to be stopped. */
    public void cleanup() {
        if (iabHelper != null) {
            if(iabHelper.asyncInProgress()) {
                // If there is an async operation in progress, don't dispose. Instead, mark the IabHelper to be
                // disposed when it's finished with the current operation.
                iabHelper.setShouldDispose();
            } else {
                // No asynchronous operations in progress, so we can clean up now.
                iabHelper.dispose();
                iabHelper = null;
            }
        }
    }

    public void showUnsupportedBillingApiDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.billing_dialog_title)
                        .setMessage(R.string.billing_dialog_message)
                        .setPositiveButton(R.string.ok_dialog_button, null);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Logged as soon as the dialog is queued for the UI thread, before it is shown.
        EventLogger.getInstance().logStatistic("billing_unsupported_dialog", "application", null);
    }

    // Logs a transaction for Google Analytics.
    public void logPurchase(Purchase purchase) {
        try {
            Utils.log(TAG, "Logging purchase with Google Analytics: " + purchase);

            Tracker tracker = App.get().getTracker();

            final String sku = purchase.getSku();

            // Fetches the SKU details needed for price, currency and title. Any failure here or
            // below, including missing details, goes to Utils.logCrashlytics instead of being
            // thrown.
            Inventory inventory = iabHelper.queryInventory(true, Arrays.asList(sku));

            final SkuDetails details = inventory.getSkuDetails(sku);
            Utils.log(TAG, "Logging purchase with Google Analytics. Details: " + details);

            tracker.send(new HitBuilders.TransactionBuilder()
                    .setTransactionId(purchase.getOrderId())
                    .setAffiliation(details.getType())
                    .setRevenue(details.getPriceAmount())
                    .setCurrencyCode(details.getPriceCurrencyCode())
                    .build()
            );

            tracker.send(new HitBuilders.ItemBuilder()
                    .setTransactionId(purchase.getOrderId())
                    .setName(details.getTitle())
                    .setSku(sku)
                    .setCategory(details.getType())
                    .setPrice(details.getPriceAmount())
                    .setQuantity(1)
                    .setCurrencyCode(details.getPriceCurrencyCode())
                    .build()
            );
        } catch (Exception e) {
            Utils.logCrashlytics(e);
        }
    }
}
