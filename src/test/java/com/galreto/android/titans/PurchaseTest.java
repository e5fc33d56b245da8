/*
 * Tests the in-app purchase flow against PlayStore, bound as the billing service, and the
 * treasurer path on MockWebServer. A payment starts from the page, through
 * NativeInterface.start_payment or the uken/payments/start URL. The app POSTs to the treasurer for
 * an order id, which becomes the purchase's developer payload, and the store's result is fed back
 * through onActivityResult. The app then PUTs the signed data to the treasurer and retries with
 * back-off while that fails. Only after a success does it consume the item, queue purchase_success
 * and send two tracker hits. Private state of PurchaseManager, its IabHelper and EventLogger is
 * read by reflection.
 */
package com.galreto.android.titans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStore;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;
import com.galreto.android.titans.payments.IabResult;
import com.galreto.android.titans.payments.Purchase;
import com.galreto.android.titans.payments.PurchaseManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

public class PurchaseTest extends TitansTestBase {
    /**
     * This matches Config.TEMP_TREASURER_URL set in TitansTestBase, so order POSTs and finalize
     * PUTs both arrive at this path.
     */
    private static final String TREASURER = "/store/payments/google_play/create";

    private PlayStore playStore;

    /** Binds the billing stand-in, listing "gems" and "gold". */
    private void bindStore() {
        Application application = RuntimeEnvironment.getApplication();
        playStore = new PlayStore(application);
        // Prices are in micros, as Play billing reports them: 1990000 / 1,000,000 gives the "1.99"
        // expected in the tracker hits.
        playStore.addProduct("gems", "Gems", 1990000, "EUR");
        playStore.addProduct("gold", "Gold", 990000, "EUR");
        // Robolectric answers bindService for this action and package with playStore's binder, so
        // IabHelper connects to it.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), playStore);
    }

    /** Binds the store, starts the app, sets the page's credential token and waits for billing setup. */
    private void startWithBilling() throws Exception {
        bindStore();
        start();
        // The token "tok" is what every treasurer request is expected to carry as
        // credential_token.
        pageRequests("command.set_credential_token?credential_token=tok");
        // Billing setup finishes asynchronously, so no payment may start before checkSetupDone
        // reports true.
        waitFor(this::helperReady);
    }

    private NativeInterface nativeInterface() {
        return (NativeInterface) webView().getJavascriptInterfaces().get("NativeInterface");
    }

    /** The developer payload (extra data) in a purchase the store completed. */
    private String payloadOf(Intent data) throws Exception {
        return new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("developerPayload");
    }

    private boolean helperReady() {
        // The private iabHelper field and its checkSetupDone method are reached by reflection.
        Object helper = ReflectionHelpers.getField(activity.purchaseManager, "iabHelper");
        return (Boolean) ReflectionHelpers.callInstanceMethod(helper, "checkSetupDone");
    }

    private void deliver(int resultCode, Intent data) {
        // The request code of the last startIntentSenderForResult call is reused, so the result
        // reaches the flow that opened the purchase screen; idle then runs the handlers it posts.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
        idle();
    }

    /** The event_data of every logged event of that name, in order. */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> events(String name) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // The walk runs under the EventLogger class monitor, so it cannot overlap any writer
        // holding the same monitor while waitFor polls.
        synchronized (EventLogger.class) {
            List<List<Object>> stack = ReflectionHelpers.getField(EventLogger.getInstance(), "statisticsLogStack");
            for (List<Object> batch : stack) {
                for (Object event : batch) {
                    JSONObject json = (JSONObject) event;
                    if (json.getString("event_name").equals(name)) {
                        found.add(json.getJSONObject("event_data"));
                    }
                }
            }
        }
        return found;
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        // The body is x-www-form-urlencoded. The split limit of 2 keeps any "=" inside a value,
        // and decoding turns "ab%3D%3D" into "ab==". A pair with no "=" maps its key to null.
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : null);
        }
        return fields;
    }

    private static String deviceInfo(Map<String, String> fields) {
        // Flags 0 is Base64.DEFAULT; the tests only check that the decoded text contains
        // "android_id".
        return new String(android.util.Base64.decode(fields.get("usys_device_info"), 0));
    }

    private List<RecordedRequest> puts() {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : requestsTo(TREASURER)) {
            // The POST to this path creates an order and each PUT is a finalize attempt, so
            // counting PUTs counts attempts.
            if (request.getMethod().equals("PUT")) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void pageStartsAPaymentWithTheTreasurersOrderId() throws Exception {
        // The answer is set before start so that the order POST gets order_id "77".
        answer(TREASURER, new MockResponse().setBody("{\"order_id\":\"77\"}"));
        startWithBilling();
        nativeInterface().start_payment("gems");

        RecordedRequest create = requestsTo(TREASURER).get(0);
        assertEquals("POST", create.getMethod());
        Map<String, String> created = form(create);
        assertEquals("gems", created.get("pid"));
        assertEquals("tok", created.get("credential_token"));
        assertTrue(deviceInfo(created).contains("android_id"));
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        // completePurchase returns the result Intent the store would deliver, and its
        // developerPayload must be the treasurer's order id.
        assertEquals("77", payloadOf(playStore.completePurchase("gems")));
    }

    @Test
    public void completedPurchaseIsFinalizedThenConsumedAndTracked() throws Exception {
        startWithBilling();
        // This starts the same payment through the URL command instead of NativeInterface.
        pageRequests("uken/payments/start?product_id=gems");
        Intent data = playStore.completePurchase("gems");
        deliver(Activity.RESULT_OK, data);
        // Consumption and the two hits happen on other threads after the PUT succeeds, so the test
        // polls for both.
        waitFor(() -> !playStore.isOwned("gems") && App.get().getTracker().getSentHits().size() == 2);

        Map<String, String> finalized = form(puts().get(0));
        assertEquals("titans", finalized.get("app"));
        assertEquals(data.getStringExtra("INAPP_PURCHASE_DATA"), finalized.get("signed_data"));
        assertEquals(data.getStringExtra("INAPP_DATA_SIGNATURE"), finalized.get("signature"));
        assertEquals("tok", finalized.get("credential_token"));
        assertTrue(deviceInfo(finalized).contains("android_id"));
        assertEquals(1, events("purchase_success").size());

        // Both hits use the store's orderId from the signed data, not the treasurer's order id.
        String orderId = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
        List<Map<String, String>> hits = App.get().getTracker().getSentHits();
        assertEquals("transaction", hits.get(0).get("&t"));
        assertEquals(orderId, hits.get(0).get("&ti"));
        assertEquals("1.99", hits.get(0).get("&tr"));
        assertEquals("EUR", hits.get(0).get("&cu"));
        assertEquals("item", hits.get(1).get("&t"));
        assertEquals(orderId, hits.get(1).get("&ti"));
        assertEquals("Gems", hits.get(1).get("&in"));
        assertEquals("gems", hits.get(1).get("&ic"));
        assertEquals("1.99", hits.get(1).get("&ip"));
        assertEquals("1", hits.get(1).get("&iq"));
        assertEquals("EUR", hits.get(1).get("&cu"));
    }

    @Test
    public void finalizeWithoutA200IsRetriedAfter2sUntilA200() throws Exception {
        // Every PUT gets a 500 until the answer is replaced below.
        answer(TREASURER, new MockResponse().setResponseCode(500));
        startWithBilling();
        pageRequests("uken/payments/start?product_id=gems");
        deliver(Activity.RESULT_OK, playStore.completePurchase("gems"));
        waitFor(() -> !events("retry_payment").isEmpty());

        // The first retry waits 2 s; while finalizing fails, the item stays owned and nothing is
        // reported.
        assertEquals("2", events("retry_payment").get(0).getString("retry_delay"));
        assertTrue(playStore.isOwned("gems"));
        assertTrue(events("purchase_success").isEmpty());
        assertTrue(App.get().getTracker().getSentHits().isEmpty());

        // The new answer lets the scheduled retry succeed, so 2 PUTs are seen: the failed one and
        // the retry.
        answer(TREASURER, new MockResponse());
        waitFor(() -> !playStore.isOwned("gems") && App.get().getTracker().getSentHits().size() == 2);
        assertEquals(2, puts().size());
        assertEquals(1, events("retry_payment").size());
        assertEquals(1, events("purchase_success").size());
    }

    @Test
    public void cancelledPurchaseFinalizesAndConsumesNothing() throws Exception {
        startWithBilling();
        pageRequests("uken/payments/start?product_id=gems");
        Object firstScreen = shadowOf(activity).getLastIntentSenderRequest();
        // A cancelled purchase comes back with null data.
        deliver(Activity.RESULT_CANCELED, null);
        // An absence cannot be polled for, so the short sleep gives background work time to send a
        // PUT or event before the checks.
        Thread.sleep(200);
        idle();

        assertTrue(puts().isEmpty());
        assertTrue(events("finalize_payment").isEmpty());
        assertTrue(events("consumption_complete").isEmpty());
        assertTrue(App.get().getTracker().getSentHits().isEmpty());
        // The flow is closed: the page can buy again.
        pageRequests("uken/payments/start?product_id=gold");
        // A new launch request after the cancel shows that the flow was closed.
        assertNotSame(firstScreen, shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void purchasesOwnedAtStartAreFinalizedThenConsumed() throws Exception {
        bindStore();
        // Buying before start leaves "gems" owned with payload "5" when the app starts, so it is
        // picked up by the inventory query, not by the purchase flow.
        playStore.getBuyIntent(3, RuntimeEnvironment.getApplication().getPackageName(), "gems", "inapp", "5");
        Intent data = playStore.completePurchase("gems");
        // The first finalize fails outright; its retry gets a 200.
        answer(TREASURER, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        // start() alone, without a credential token, still finalizes owned purchases.
        start();
        waitFor(() -> !events("retry_payment").isEmpty());
        assertTrue(playStore.isOwned("gems"));
        assertTrue(events("purchase_success").isEmpty());

        answer(TREASURER, new MockResponse());
        waitFor(() -> !playStore.isOwned("gems"));
        // puts().get(1) is the retry, which sends the same signed data as the failed first
        // attempt.
        assertEquals(data.getStringExtra("INAPP_PURCHASE_DATA"), form(puts().get(1)).get("signed_data"));
        // inventory_query "true" marks a success that came from the purchases owned at start.
        assertEquals("true", events("purchase_success").get(0).getString("inventory_query"));
    }

    @Test
    public void withoutBillingStartingAPaymentShowsTheUnsupportedDialog() throws Exception {
        // Without bindStore no billing service is bound, so setup cannot succeed.
        start();
        pageRequests("uken/payments/start?product_id=gems");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.billing_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(1, events("billing_unsupported_dialog").size());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void orderIdFallsBackToZeroAndRetriesBackOffUpTo30s() throws Exception {
        // No order id when the treasurer call fails, or when its answer has none.
        answer(TREASURER, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        startWithBilling();
        nativeInterface().start_payment("gems");
        // The cancel closes the first flow so that the next start_payment can open the store
        // again.
        deliver(Activity.RESULT_CANCELED, null);
        assertEquals("0", payloadOf(playStore.completePurchase("gems")));
        // An answer without order_id gives payload "0", the same as a failed call.
        answer(TREASURER, new MockResponse().setBody("{\"status\":\"ok\"}"));
        nativeInterface().start_payment("gold");
        assertEquals("0", payloadOf(playStore.completePurchase("gold")));

        // Each retry doubles the delay up to 30 s and replaces the pending one.
        PurchaseManager manager = activity.purchaseManager;
        List<String> delays = new ArrayList<String>();
        List<ScheduledFuture<?>> tasks = new ArrayList<ScheduledFuture<?>>();
        for (int i = 0; i < 6; i++) {
            // The private retryPayment is called with null arguments. The delays double from 2: 2,
            // 4, 8, 16, then 32 is capped to 30 and stays there.
            ReflectionHelpers.callInstanceMethod(manager, "retryPayment",
                    ClassParameter.from(IabResult.class, null), ClassParameter.from(Purchase.class, null),
                    ClassParameter.from(PurchaseManager.OnFinalizePaymentFinishedListener.class, null));
            // Each call replaces retryPaymentTask, so the task is read right after every call.
            tasks.add(ReflectionHelpers.getField(manager, "retryPaymentTask"));
            delays.add(events("retry_payment").get(i).getString("retry_delay"));
        }
        // The last task is cancelled by hand so that it does not run later with null arguments.
        tasks.get(5).cancel(true);
        assertEquals(Arrays.asList("2", "4", "8", "16", "30", "30"), delays);
        // Tasks 1 to 4 must each have been cancelled by the next call; task 5 was cancelled above,
        // so checking it would prove nothing.
        for (ScheduledFuture<?> replaced : tasks.subList(1, 5)) {
            assertTrue(replaced.isCancelled());
        }
    }
}
