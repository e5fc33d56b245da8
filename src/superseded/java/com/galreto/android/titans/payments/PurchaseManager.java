/*
 * Drives in-app purchases against Google Play billing and a server API at TREASURER_URL.
 * Construction starts helper setup, which on success queries inventory and consumes every owned
 * purchase. A purchase goes from startPurchaseFlow to createPayment, a POST returning an order id,
 * to launchPurchaseFlow with that id as payload. The GooglePlayPurchasingObserver then calls
 * finalizePaymentAsync, which PUTs the signed purchase data and, on any failure, reschedules
 * itself on a single-thread worker with a growing delay. Activity results reach the helper through
 * onActivityResult, and cleanup disposes the helper and nulls the field.
 */
package com.galreto.android.titans.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galreto.android.titans.App;
import com.galreto.android.titans.AuthenticationInfo;
import com.galreto.android.titans.EventLogger;
import com.galreto.android.titans.R;
import com.galreto.android.titans.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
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

public class PurchaseManager {
    /**
     * Static, so all instances share it and each constructor overwrites it; both the POST in
     * createPayment and the PUT in finalizePayment go to this URL.
     */
    public static String TREASURER_URL = null;
    /**
     * Context for creating the helper, reading credentials, launching the purchase flow and
     * showing the billing dialog.
     */
    public Activity activity = null;

    /* RequestCode for IAB Request. */
    private static final int RC_REQUEST = 2257183;
    private static final String TAG = "PurchaseManager";

    private IabHelper iabHelper = null;
    /**
     * Seconds before the next finalization retry, doubled and capped at 30 before each scheduling.
     * It persists for the manager's life, so successive retries wait 2, 4, 8, 16, then 30 seconds
     * each time after that.
     */
    private int retryDelay = 1;
    /**
     * One background thread, so scheduled retries run one after another and never in parallel with
     * each other.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the pending retry, cancelled by retryPayment before it schedules a new one, so at
     * most one retry is queued.
     */
    private ScheduledFuture<?> retryPaymentTask = null;

    /**
     * Creates a new manager for purchases. Registers observers to listen for purchase updates.
     * @param activity - Application activity context.
     * @param treasurerUrl - URL for server side API.
     * @param iabKey - Public key handed to the IabHelper.
     */
    public PurchaseManager(Activity activity, String treasurerUrl, String iabKey) {
        this.activity = activity;
        TREASURER_URL = treasurerUrl;

        iabHelper = new IabHelper(this.activity, iabKey);

        // Returns before billing is ready; setup, inventory query and consumption complete later
        // through the listeners below.
        initIabHelper(iabHelper);
    }

    /**
     * Setup the provided iabHelper and launch the Iab Setup asynchronously.
     * @param iabHelper - object to handle Google Play communication.
     */
    public void initIabHelper(IabHelper iabHelper) {
        // Last link in the setup chain; the per-purchase results are not inspected, only a
        // statistic is logged.
        final IabHelper.OnConsumeMultiFinishedListener consumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                Utils.log(TAG, "Purchase consumption complete.");
                EventLogger.getInstance().logStatistic("consumption_complete", "purchase_manager", null);
            }
        };

        final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Utils.log(TAG, "Inventory Query complete.");

                // Inside these listeners iabHelper names the effectively final method parameter,
                // not the field, so these checks test the helper passed in and do not see cleanup.
                if (iabHelper != null) {
                    if (result.isFailure()) {
                        Utils.log(TAG, "Failed to query inventory with result: " + result);
                    } else { // Success
                        Utils.log(TAG, "Inventory query was successful!");

                        final List<Purchase> allPurchases = inventory.getAllPurchases();

                        // A null list skips consumption; an empty list is still handed to
                        // consumeAsync.
                        if (allPurchases != null) {
                            Utils.log(TAG, "Consuming all existing purchases.");
                            iabHelper.consumeAsync(allPurchases, consumeFinishedListener);
                        }
                    }
                }
            }
        };

        final IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Utils.log(TAG, "IabHelper setup complete. Result:" + result.toString());

                // Inventory is queried only after a successful setup; on failure the chain stops
                // here and nothing is consumed.
                if (null != iabHelper && result.isSuccess()) {
                    Utils.log(TAG, "Querying inventory.");
                    iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
                }
            }
        };

        // Each step of setup, inventory query and consumption is triggered from the previous
        // step's listener.
        iabHelper.startSetup(iabSetupFinishedListener);
    }

    /**
     * Starts a purchase flow.
     * @param productId - Product id for which the purchase flow should start.
     */
    public void startPurchaseFlow(String productId) {
        Utils.log(TAG, "Starting purchase flow for productId: " + productId);

        final HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("product_id", productId);
        EventLogger.getInstance().logStatistic("start_purchase_flow", "purchase_manager", eventParams);

        // The server payment is created before the setup check, so an order id is requested even
        // when the flow is then refused; on any server failure the id is "0".
        final String orderId = createPayment(productId);

        try {
            if (iabHelper.checkSetupDone()) {
                // The order id travels as the purchase payload, and the observer created here
                // hands the finished purchase back to this manager.
                iabHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, new GooglePlayPurchasingObserver(iabHelper, this), orderId);
            } else {
                Utils.log(TAG, "Error: Unable to launch purchase flow since the setup check failed.");
                showUnsupportedBillingApiDialog();
            }
        } catch (IllegalStateException e) {
            // Only logged; unlike the setup-failure branch, no dialog is shown.
            Utils.log(TAG, "Exception occurred while trying to launch purchase flow: " + e.getMessage());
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
            // Refreshes details for this product; any failure is printed and does not stop the
            // payment request.
            Inventory inventory = iabHelper.queryInventory(true, Arrays.asList(productId));
            inventory.getSkuDetails(productId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Prepare a new HTTP client
        HttpClient httpClient = new DefaultHttpClient();
        // Sends the platform default user agent taken from the http.agent system property.
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));

        // Set up request
        HttpPost postRequest = new HttpPost(TREASURER_URL);

        String deviceToken = AuthenticationInfo.getCredentialToken(this.activity);
        String usysDeviceInfo = AuthenticationInfo.getUsysDeviceInfo(this.activity);

        // Returned unchanged when the request throws, the body is not JSON, or the JSON has no
        // order_id.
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
            // The status code is not checked here; any body that parses as a JSON object is used.
            String jsonResponse = parseJson(httpResponse.getEntity().getContent());
            JSONObject orderObject = new JSONObject(jsonResponse);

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
            // Releases the client's connections whether or not the request succeeded; each call
            // builds its own client.
            httpClient.getConnectionManager().shutdown();
        }

        return orderId;
    }

    /**
     * Finalizes an existing purchase via the Treasurer API.
     * @param result - Result object from the purchase.
     * @param payment - Object containing purchase data.
     */
    public void finalizePayment(IabResult result, Purchase payment) {
        Utils.log(TAG, "Attempting to finalize payment.");

        final HashMap<String, String> finalizeEventParams = new HashMap<String, String>();

        // A null result is allowed; the event is then logged with empty params.
        if (null != result) {
            finalizeEventParams.put("result", result.toString());
        }

        EventLogger.getInstance().logStatistic("finalize_payment", "purchase_manager", finalizeEventParams);

        // Payment can be null when an error occurred; nothing to finalize then
        if (null == payment) {
            Utils.log(TAG, "Error during finalization: The purchase object was null!");
            return;
        }

        // The raw purchase JSON and its signature are sent unchanged for the server to check.
        String signed_data = payment.getOriginalJson();
        String signature = payment.getSignature();

        // Set up request
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
        HttpPut putRequest = new HttpPut(TREASURER_URL);

        HttpResponse httpResponse;

        String deviceToken = AuthenticationInfo.getCredentialToken(this.activity);
        String usysDeviceInfo = AuthenticationInfo.getUsysDeviceInfo(this.activity);

        try {
            // Prepare data to send in request body
            List<NameValuePair> payload = new ArrayList<NameValuePair>();
            payload.add(new BasicNameValuePair("signed_data", signed_data));
            payload.add(new BasicNameValuePair("signature", signature));
            payload.add(new BasicNameValuePair("credential_token", deviceToken));
            payload.add(new BasicNameValuePair("usys_device_info", usysDeviceInfo));
            UrlEncodedFormEntity putEntity = new UrlEncodedFormEntity(payload);
            putRequest.setEntity(putEntity);

            // Send request
            httpResponse = httpClient.execute(putRequest);

            // Only an exact 200 counts as success; any other code, e.g. 201 or 500, schedules a
            // retry.
            final int status = httpResponse.getStatusLine().getStatusCode();

            // If payment was unsuccessful, retry payment via worker queue
            if (status != HttpURLConnection.HTTP_OK) {
                Utils.log(TAG, "Finalize payment response was not 200. Scheduling retry.");
                retryPayment(result, payment);
                return;
            }

            Utils.log(TAG, "Payment finalization successful.");
        } catch (Exception e) {
            Utils.log(TAG, "Finalizing payment failed with exception: " + e + " - Scheduling retry.");

            // Any exception, including an IOException from execute, also schedules a retry, so
            // attempts continue until the server returns 200.
            retryPayment(result, payment);
        } finally {
            // Runs after retryPayment returns, since that only schedules work; the retry later
            // builds a fresh client.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Wraps <code>finalizePayment</code> in an async call.
     * @param result - IabResult object holding success info for the purchase.
     * @param payment - Purchase to finalize with Treasurer API.
     */
    public void finalizePaymentAsync(final IabResult result, final Purchase payment) {
        // Each call starts a new thread so the blocking network calls stay off the caller's
        // thread; only later retries use the single-thread worker.
        new Thread(new Runnable() {
            public void run() { finalizePayment(result, payment); }
        }).start();
    }

    /**
     * Retries a purchase at an exponentially increasing interval.
     * @param result - IabResult from the aborted purchase.
     * @param payment - Purchase from the aborted payment.
     */
    private void retryPayment(final IabResult result, final Purchase payment) {
        // Re-runs the full finalizePayment, so a failed retry calls back into retryPayment and
        // schedules the next one.
        final Runnable finalizePaymentTask = new Runnable() {
            public void run() { finalizePayment(result, payment); }
        };

        // All delays > 2^5 will be a maximum of 30 seconds.
        retryDelay = Math.min(retryDelay * 2, 30);

        // Example: with retryDelay at 16, it becomes 30 (32 capped), and the old pending task, if
        // any, is dropped here.
        if (retryPaymentTask != null) {
            Utils.log(TAG, "Cancelling existing retry payment task.");

            // cancel(true) also interrupts the task if it is already running.
            retryPaymentTask.cancel(true);
            retryPaymentTask = null;
        }

        retryPaymentTask = worker.schedule(finalizePaymentTask, retryDelay, TimeUnit.SECONDS);
        Utils.log(TAG, "Retrying payment in " + retryDelay + " seconds.");

        final HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("retry_delay", Integer.toString(retryDelay));
        EventLogger.getInstance().logStatistic("retry_payment", "purchase_manager", eventParams);
    }

    /**
     * Parses the given InputStream into a JSON string.
     * @param is - JSON data to parse.
     * @return JSON string read from the given stream.
     */
    private static String parseJson(InputStream is) {
        // Scanner.hasNext looks for a token, so trailing whitespace-only lines are dropped, and
        // lines are joined without separators.
        Scanner data = new Scanner(is);

        StringBuilder jsonStringBuilder = new StringBuilder();
        while (data.hasNext()) {
            jsonStringBuilder.append(data.nextLine());
        }

        try {
            // The stream is closed here, so callers must not read it again.
            is.close();
        } catch (IOException e) {
            Utils.log(TAG, "Received IOException while attempting to close input stream.");
        }

        return jsonStringBuilder.toString();
    }

    /* Event handlers to relay events to IabHelper */

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false once cleanup has nulled the helper; otherwise it returns the helper's
        // answer for this request code.
        return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Disposes of the iabHelper.
     */
    public void cleanup() {
        if(iabHelper != null) {
            iabHelper.dispose();
        }

        iabHelper = null;
    }

    /**
     * Displays a dialog bubble when the google billing api is unsupported or not present.
     */
    public void showUnsupportedBillingApiDialog() {
        // The dialog is built on the UI thread, so this may be called from any thread; the
        // statistic below is logged before the dialog appears.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.billing_dialog_title)
                    .setMessage(R.string.billing_dialog_message)
                    .setPositiveButton(R.string.ok_dialog_button, null);

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        EventLogger.getInstance().logStatistic("billing_unsupported_dialog", "application", null);
    }

    /**
     * Called by the observer after a successful purchase. It queries the helper synchronously for
     * current price details, then sends one transaction hit and one item hit with quantity 1.
     */
    public void logPurchase(Purchase purchase) {
        try {
            Utils.log(TAG, "Logging purchase with Google Analytics: " + purchase);

            final Tracker tracker = App.get().getTracker();
            final String productId = purchase.getSku();

            final Inventory updatedInventory = iabHelper.queryInventory(true, Arrays.asList(productId));
            final SkuDetails skuDetails = updatedInventory.getSkuDetails(productId);

            Utils.log(TAG, "Logging purchase with Google Analytics. Details: " + skuDetails);

            tracker.send(new HitBuilders.TransactionBuilder()
                    .setTransactionId(purchase.getOrderId())
                    .setAffiliation(skuDetails.getType())
                    .setRevenue(skuDetails.getPriceAmount())
                    .setCurrencyCode(skuDetails.getPriceCurrencyCode())
                    .build());

            tracker.send(new HitBuilders.ItemBuilder()
                    .setTransactionId(purchase.getOrderId())
                    .setName(skuDetails.getTitle())
                    .setSku(productId)
                    .setCategory(skuDetails.getType())
                    .setPrice(skuDetails.getPriceAmount())
                    .setQuantity(1)
                    .setCurrencyCode(skuDetails.getPriceCurrencyCode())
                    .build());
        } catch (Exception e) {
            // Any failure, for example a null SkuDetails, is reported here rather than thrown, so
            // analytics problems do not escape into the purchase callback.
            Utils.logCrashlytics(e);
        }
    }
}
