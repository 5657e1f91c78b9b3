/*
 * Drives in-app billing through the bound service binder held in mService. startSetup must run
 * first: it binds, and only when the connection arrives is mService set and billing support
 * reported to the listener; the other calls assume it is set. A purchase spans two calls:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult consumes them
 * once. Inventory queries and consumes make their blocking service calls on a fresh thread and
 * post the outcome to the main thread through mHandler. verifyPurchase checks every purchase the
 * service returns against the key given to the constructor.
 */
package com.velrevan.iab;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the billing service (In-app Billing v3) for in-app products: binds to it, queries the
 * purchases owned, runs the purchase flow and consumes purchases. Every purchase must carry a valid
 * signature by the app's public key; one that does not is refused. Listeners run on the main thread.
 */
public class IabHelper {
    /**
     * Codes at or above zero come from the billing service; the negative codes are this helper's
     * own, for failures that never got a service answer.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key of the response code in both the service's bundles and the purchase result intent.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";
    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so results from the worker threads of queryInventoryAsync and
     * consumeAsync reach listeners on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Pending purchase: set by launchPurchaseFlow, then read and cleared by handleActivityResult;
     * the listener is non-null only while a flow awaits its result.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Stores the application context, which every bind, unbind and package-name lookup below
        // uses.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is wrapped and stored first, so it is already usable when the
                // listener hears that setup finished.
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks whether API version 3 supports in-app items for this package; a remote
                    // failure becomes -1001, which the listener sees as a failure.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing v3 is not supported."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding cannot start, the listener is called at once with code 3; otherwise it is
        // called later from onServiceConnected, and not at all if the connection never arrives.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only if startSetup created a connection; clearing the purchase listener makes
        // any later handleActivityResult return false.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // Needs mService from a completed setup; extraData goes to the service unchanged.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A refusal goes straight to the listener and leaves the pending state untouched.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code and listener are stored before the intent is launched, so they are in
            // place when the result comes back to the activity.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Finishes the purchase flow that launchPurchaseFlow started. Returns false for any other
     * request code, so that the activity handles that result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or results arriving when no flow is pending, are left
        // to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result for the same flow is ignored.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // No intent at all counts as a bad response (-1002); an intent without the code extra
        // counts as success (0).
        int responseCode = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Branches: result OK with code 0 parses and verifies the purchase; result OK with any
        // other code passes that code on; a cancel gives -1005; any other result code gives -1006.
        // For example, a cancelled flow reaches the listener as "User canceled. (response: -1005)"
        // with no purchase.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Parsed before verifying so the failure message can name the SKU; purchase data
                // that makes parsing throw ends in the -1002 result below.
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                result = verifyPurchase(purchaseData, dataSignature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
            // Only a parsed and verified purchase reaches the listener; every failure hands it
            // null.
            if (result.isFailure()) purchase = null;
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase flow finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because queryPurchases makes blocking service calls.
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                } catch (RemoteException | JSONException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Inventory refresh");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed only on success; on failure the listener gets
                        // null even if earlier pages filled it.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills inv page by page and returns the service's response code, which is 0 after the last
     * page. Each page's continuation token is sent back to fetch the next page, and a null or
     * empty token ends the loop: if the first page returns token "t" and the second returns none,
     * two requests are made. A non-zero code on any page returns at once and leaves the purchases
     * from earlier pages in inv.
     */
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data list and the signature list are matched by index; a purchase whose
            // signature fails is logged and left out, and the query still succeeds.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    logDebug("Purchase signature verification FAILED: " + purchaseDataList.get(i));
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // The consume is identified by the purchase's token; the call blocks, which is
                    // why it runs on the worker thread.
                    response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener gets the purchase back with the result, whether or not the
                        // consume succeeded.
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * True only when signature is a SHA1withRSA signature of signedData by the app's public key.
     */
    boolean verifyPurchase(String signedData, String signature) {
        // An empty key, empty data or empty signature fails verification without the key being
        // tried.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // On every call the key is decoded from Base64 and read as an X.509-encoded RSA public
            // key.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
