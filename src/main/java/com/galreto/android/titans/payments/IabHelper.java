/*
 * Setup binds the billing service, then onServiceConnected stores the binder, runs the version 3
 * support check and lets finishSetup record success and report it. The blocking calls
 * queryInventory and consume take a snapshot of the service through requireService and turn every
 * failure into an IabException. The async wrappers run them on worker threads and post results
 * back through mainHandler. A purchase flow keeps its listener and request code until
 * handleActivityResult matches them. All mutable state is guarded by the helper's monitor, and a
 * counter of running operations decides when a deferred dispose unbinds.
 */
package com.galreto.android.titans.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Client of Google Play in-app billing, API version 3, for items of type "inapp".
 *
 * Setup binds Google Play's billing service; after that the helper queries owned purchases and sku
 * details, launches the purchase screen and consumes purchases. Every listener is called on the
 * main thread. Purchase signatures are not checked here: the payment treasurer verifies the signed
 * data and its signature.
 *
 * Several asynchronous operations may run at once; asyncInProgress() tells whether any does, and
 * setShouldDispose() defers dispose() until the last of them has ended. Only one purchase flow can
 * be open at a time.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String TAG = "IabHelper";

    private static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    // Google Play's response codes.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own error codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_NOT_SET_UP = -1011;

    // Keys of the billing service's bundles and of the purchase screen's result.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";

    // getSkuDetails takes at most this many skus per call.
    private static final int SKU_DETAILS_BATCH = 20;

    private final Context context;
    private final String packageName;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Guarded by this.
    private ServiceConnection connection;
    /**
     * Volatile because onServiceDisconnected writes it without taking the lock.
     */
    private volatile IInAppBillingService service;
    private boolean setupStarted;
    private boolean setupDone;
    private boolean disposed;
    /**
     * Counts background queries, consumes and the open purchase flow; flagStartAsync and
     * flagEndAsync must be called in pairs.
     */
    private int asyncOperations;
    private boolean shouldDispose;
    /**
     * Valid only while purchaseListener is non-null; a null purchaseListener means no purchase
     * flow is open.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The public key is accepted for the API's sake only: purchases are not verified on the
     * device but by the payment treasurer.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Falls back to the given context when getApplicationContext returns null; the binding and
        // every later service call use this context and its package name.
        Context application = ctx.getApplicationContext();
        context = application != null ? application : ctx;
        packageName = context.getPackageName();
    }

    /** Binds Google Play's billing service; the listener hears whether billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Checked and set under the lock, so a second call throws instead of binding the service a
        // second time.
        synchronized (this) {
            if (disposed) {
                throw new IllegalStateException("IabHelper was disposed of.");
            }
            if (setupStarted) {
                throw new IllegalStateException("IabHelper setup was already started.");
            }
            setupStarted = true;
        }

        // Android calls these callbacks on the main thread, so reported needs no lock.
        ServiceConnection serviceConnection = new ServiceConnection() {
            private boolean reported;

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                synchronized (IabHelper.this) {
                    // A binding that connects after dispose is ignored, so a disposed helper never
                    // gets its service back.
                    if (disposed) {
                        return;
                    }
                    service = connected;
                }
                // After onServiceDisconnected a reconnect restores the service, but setup was
                // already reported, so the listener is called once only.
                if (reported) {
                    return;
                }
                reported = true;
                // A failed check leaves setupDone false, so later calls fail with
                // IABHELPER_NOT_SET_UP although the binding stays until dispose.
                finishSetup(listener, checkBillingSupported(connected));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // This makes checkSetupDone false until Android reconnects the service.
                service = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            // bindService can throw, for example a SecurityException, which is handled the same
            // way as a false return.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.w(TAG, "Binding the billing service failed", e);
            bound = false;
        }
        // Only a successful binding is kept, so dispose unbinds nothing when binding failed.
        if (bound) {
            synchronized (this) {
                connection = serviceConnection;
            }
        } else {
            // Called on the caller's thread here; runOnMainThread posts the listener call unless
            // that is the main thread.
            finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * A null binder or any non-OK code from isBillingSupported becomes a failed result, so setup
     * succeeds only when the service answers 0.
     */
    private IabResult checkBillingSupported(IInAppBillingService connected) {
        if (connected == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service not available (no binder).");
        }
        try {
            int response = connected.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The service's own code is passed through, e.g. 3 when billing is unavailable for
                // this account.
                return new IabResult(response, "Error checking for billing v3 support.");
            }
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    /**
     * Reports nothing once disposed; setupDone becomes true only for a successful result.
     */
    private void finishSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        synchronized (this) {
            if (disposed) {
                return;
            }
            setupDone = result.isSuccess();
        }
        if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(result);
                }
            });
        }
    }

    /** True once setup has succeeded, while the service is connected and the helper not disposed. */
    public synchronized boolean checkSetupDone() {
        // Needs all three: after a disconnect service is null, so this returns false until the
        // reconnect.
        return setupDone && !disposed && service != null;
    }

    /**
     * Lists the owned "inapp" purchases and, when querySkuDetails, the sku details of those and of
     * moreSkus. Blocks on the billing service.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // The service is read once, so a dispose on another thread does not null it partway
        // through the loop.
        IInAppBillingService billing = requireService();
        Inventory inventory = new Inventory();
        try {
            String continuationToken = null;
            // Each page's continuation token feeds the next getPurchases call; a null or empty
            // token ends the loop.
            do {
                Bundle owned = billing.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> skus = owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
                ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // Purchase data and signatures are paired by index, so lists of unequal length,
                // say two data entries and one signature, fail the whole query.
                if (skus == null || data == null || signatures == null || data.size() != signatures.size()) {
                    throw new IabException(IABHELPER_BAD_RESPONSE,
                            "Bundle returned from getPurchases() doesn't contain required fields.");
                }
                for (int i = 0; i < data.size(); i++) {
                    // The Purchase constructor parses the JSON; a JSONException is caught below as
                    // IABHELPER_BAD_RESPONSE.
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continuationToken != null && !continuationToken.isEmpty());

            // Runs after every purchase page is read, because the wanted skus start from the owned
            // ones.
            if (querySkuDetails) {
                querySkuDetails(billing, inventory, moreSkus);
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    private void querySkuDetails(IInAppBillingService billing, Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // The LinkedHashSet drops duplicates and keeps order: owned skus first, then moreSkus,
        // with null entries skipped.
        Set<String> wanted = new LinkedHashSet<String>(inventory.getOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (sku != null) {
                    wanted.add(sku);
                }
            }
        }
        List<String> skus = new ArrayList<String>(wanted);
        // Batches of 20: for 45 skus the calls cover indexes 0 to 19, 20 to 39 and 40 to 44; no
        // skus means no call.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList(ITEM_ID_LIST,
                    new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = billing.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            // One failing batch throws, and the details of batches that already succeeded go with
            // the unreturned inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error querying sku details.");
            }
            ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
            if (list == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Sku details response has no DETAILS_LIST.");
            }
            for (String json : list) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
    }

    /** Runs queryInventory(true, null) on a background thread; the listener hears on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Counted before the thread starts, so a setShouldDispose in the gap still waits for this
        // query.
        flagStartAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Stays null when the query fails, so the listener gets a null inventory with the
                // failure result.
                Inventory inventory = null;
                try {
                    inventory = queryInventory(true, null);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (IabException e) {
                    // The IabResult carries the code thrown inside queryInventory, such as
                    // IABHELPER_NOT_SET_UP when setup has not finished.
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                listener.onQueryInventoryFinished(finalResult, finalInventory);
                            }
                        } finally {
                            // In a finally block so the counter drops even when the listener
                            // throws; a deferred dispose then runs here on the main thread.
                            flagEndAsync();
                        }
                    }
                });
            }
        }, "IabHelper-queryInventory").start();
    }

    /**
     * Opens Google Play's purchase screen for sku; the developer payload extraData comes back in
     * the purchase. The hosting activity must pass its results to handleActivityResult. A failure
     * before the screen opens reaches the listener at once.
     *
     * @throws IllegalStateException when another purchase flow is still open
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        IInAppBillingService billing;
        synchronized (this) {
            // An open flow is one whose result has not yet reached handleActivityResult.
            if (purchaseListener != null) {
                throw new IllegalStateException("Can't launch the purchase flow for " + sku
                        + " because another purchase flow is in progress.");
            }
            // Called while holding the lock; the lock is reentrant, so the synchronized
            // checkSetupDone does not block.
            billing = checkSetupDone() ? service : null;
        }
        if (billing == null) {
            // The listener is called on the caller's thread and the async counter is left
            // unchanged.
            notifyPurchase(listener, new IabResult(IABHELPER_NOT_SET_UP, "Can't launch the purchase flow."), null);
            return;
        }

        PendingIntent pendingIntent;
        try {
            Bundle buy = billing.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The service's code is passed through, e.g. 7 when the item is already owned.
                notifyPurchase(listener, new IabResult(response, "Unable to buy item " + sku + "."), null);
                return;
            }
            pendingIntent = getBuyIntent(buy);
        } catch (RemoteException e) {
            notifyPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow."), null);
            return;
        }
        if (pendingIntent == null) {
            notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Response has no buy intent."), null);
            return;
        }

        // Stored before the screen starts, so handleActivityResult can match the result however
        // soon it comes.
        synchronized (this) {
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
        }
        // The open flow counts as an async operation until handleActivityResult or the failure
        // path below ends it.
        flagStartAsync();
        try {
            // An empty fill-in intent with zero flag masks and zero extra flags starts the
            // PendingIntent unchanged.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            synchronized (this) {
                // Clearing the listener closes the flow, so a new purchase can be launched.
                purchaseListener = null;
            }
            try {
                notifyPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
            } finally {
                // Balances the flagStartAsync above even when the listener throws.
                flagEndAsync();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static PendingIntent getBuyIntent(Bundle buy) {
        // A missing BUY_INTENT or a value of another type gives null, which the caller reports as
        // IABHELPER_BAD_RESPONSE.
        Object value = buy.getParcelable(BUY_INTENT);
        return value instanceof PendingIntent ? (PendingIntent) value : null;
    }

    /**
     * Calls the listener on the current thread, not through mainHandler.
     */
    private static void notifyPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * Handles the purchase screen's result. Returns false when the result is not for the open
     * purchase flow (another request code, no flow open, or the helper disposed).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener;
        synchronized (this) {
            // Matching needs both an open flow and the same request code; dispose clears
            // purchaseListener, so results after dispose are refused.
            if (purchaseListener == null || requestCode != purchaseRequestCode) {
                return false;
            }
            listener = purchaseListener;
            // Cleared before the listener runs, so the listener can launch the next purchase.
            purchaseListener = null;
        }

        IabResult result;
        Purchase purchase = null;
        // Checks go in this order: a cancel wins even with null data, then missing data, then any
        // result code other than RESULT_OK.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // getExtras may be null; getResponseCode reads a null bundle or a missing code as OK.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            // With RESULT_OK but RESPONSE_CODE 1, the result carries code 1 rather than
            // IABHELPER_USER_CANCELLED.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchase data or signature.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }

        try {
            notifyPurchase(listener, result, purchase);
        } finally {
            // Balances the flagStartAsync made when the flow launched.
            flagEndAsync();
        }
        // True means the result belonged to the flow, whether the purchase succeeded or not.
        return true;
    }

    /** Consumes the purchase on a background thread; the listener hears on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Counted before the thread starts, as in queryInventoryAsync.
        flagStartAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    consume(purchase);
                    // Reached only when consume returned, that is, the service answered OK.
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (listener != null) {
                                listener.onConsumeFinished(purchase, finalResult);
                            }
                        } finally {
                            // Always reached once the post has run, so a deferred dispose can
                            // follow the last consume.
                            flagEndAsync();
                        }
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Blocks on the billing service; the token is checked before any remote call.
     */
    private void consume(Purchase purchase) throws IabException {
        IInAppBillingService billing = requireService();
        String token = purchase.getToken();
        // A null or empty token fails at once with IABHELPER_MISSING_TOKEN and no service call.
        if (token == null || token.isEmpty()) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "Purchase is missing its token for sku " + purchase.getSku());
        }
        try {
            int response = billing.consumePurchase(API_VERSION, packageName, token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku(), e);
        }
    }

    public synchronized boolean asyncInProgress() {
        // True while a query or consume thread has not yet delivered its result, or a purchase
        // flow is open.
        return asyncOperations > 0;
    }

    /** Disposes of the helper once no asynchronous operation is left running (at once if none is). */
    public void setShouldDispose() {
        boolean disposeNow;
        // The decision is made under the lock; dispose runs outside it, as it also takes the lock
        // and calls unbindService.
        synchronized (this) {
            shouldDispose = true;
            disposeNow = asyncOperations == 0;
        }
        if (disposeNow) {
            dispose();
        }
    }

    /** Unbinds the billing service. The helper cannot be used afterwards. */
    public void dispose() {
        ServiceConnection serviceConnection;
        synchronized (this) {
            // Returns at once on a second call, so dispose is idempotent and unbinds at most once.
            if (disposed) {
                return;
            }
            disposed = true;
            // With setupDone false and service null, checkSetupDone and requireService fail from
            // now on.
            setupDone = false;
            service = null;
            // Clearing the listener drops an open purchase flow; its later result makes
            // handleActivityResult return false.
            purchaseListener = null;
            // The connection is taken and cleared under the lock so only one caller unbinds it.
            serviceConnection = connection;
            connection = null;
        }
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unbinding the billing service failed", e);
            }
        }
    }

    private synchronized void flagStartAsync() {
        asyncOperations++;
    }

    private void flagEndAsync() {
        boolean disposeNow;
        synchronized (this) {
            // Clamped at zero, so an extra end call cannot make the count negative and hide later
            // operations.
            asyncOperations = Math.max(0, asyncOperations - 1);
            // Disposes only when setShouldDispose was called and this was the last operation, on
            // the thread that ended it.
            disposeNow = shouldDispose && asyncOperations == 0;
        }
        if (disposeNow) {
            dispose();
        }
    }

    /**
     * Fails with IABHELPER_NOT_SET_UP before setup succeeds, after a disconnect and after dispose.
     */
    private synchronized IInAppBillingService requireService() throws IabException {
        if (!checkSetupDone()) {
            throw new IabException(IABHELPER_NOT_SET_UP, "IabHelper is not set up or was disposed of.");
        }
        return service;
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs the task inline on the main thread, so a callback from onServiceConnected reaches
        // the listener at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** Reads RESPONSE_CODE, which may be an int or a long; a missing one means OK. */
    @SuppressWarnings("deprecation")
    private static int getResponseCode(Bundle bundle) {
        // A null bundle and a missing key both count as OK.
        Object value = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (value == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            // Narrowed to int; codes within int range keep their value.
            return (int) ((Long) value).longValue();
        }
        // Any other type, such as a String, counts as a bad response.
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Joins the code and its text with a colon; codes not listed give the number with Unknown,
     * e.g. 42 gives "42:Unknown".
     */
    static String describeResponse(int response) {
        switch (response) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            case IABHELPER_NOT_SET_UP: return "-1011:IabHelper not set up";
            default: return response + ":Unknown";
        }
    }
}
