// Stand-in for the store's billing service, which is not here (In-app Billing v3, bound in this
// process). It answers unpaid: nothing is owned and a purchase is not paid, until a test's own
// call to setPaid. Paid purchases are signed with this service's own key.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

public class BillingService extends IInAppBillingService.Stub {

    static final KeyPair keys = generateKeys();

    private final Application app;
    private final ArrayList<String[]> owned = new ArrayList<String[]>();
    private boolean paid = false;
    private String buyingSku;
    private String buyingPayload;
    private int orders = 0;

    private BillingService(Application app) {
        this.app = app;
    }

    /** The host's part: makes the service bindable for IabHelper's intent. */
    public static BillingService register(Application app) {
        BillingService service = new BillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), service);
        return service;
    }

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(String json, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(keys.getPublic());
            sig.update(json.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private static String sign(String json) throws GeneralSecurityException {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(keys.getPrivate());
        sig.update(json.getBytes());
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }

    private static void log(String line) {
        System.out.println("billing -> " + line);
    }

    /** Only a test calls this: the next purchase is paid. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Any type but "inapp" gets 3 here, so subscriptions are always reported unsupported; the
        // store's v3 service can answer 0 for "subs".
        int response = apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        log("isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ") = " + response);
        return response;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // This stub always answers 0 and ignores the type, even for a sku already owned, where the
        // store's service answers 7.
        buyingSku = sku;
        buyingPayload = developerPayload;
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        log("getBuyIntent(" + sku + ", " + developerPayload + ") = 0");
        return bundle;
    }

    /** The purchase screen's answer to the last buy intent: cancelled unless paid. */
    public synchronized Instrumentation.ActivityResult purchaseScreen() throws JSONException, GeneralSecurityException {
        if (!paid) {
            log("purchase of " + buyingSku + " not paid");
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        orders++;
        String json = new JSONObject().put("orderId", "GPA.0000-" + orders).put("packageName", app.getPackageName())
                .put("productId", buyingSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyingPayload).put("purchaseToken", "token-" + orders).toString();
        String signature = sign(json);
        owned.add(new String[] {json, signature, "token-" + orders});
        log("purchase of " + buyingSku + " paid");
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        log("getPurchases(" + packageName + ", " + type + ") = 0, " + owned.size() + " owned");
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i)[2].equals(purchaseToken)) {
                owned.remove(i);
                log("consumePurchase(" + purchaseToken + ") = 0");
                return 0;
            }
        }
        log("consumePurchase(" + purchaseToken + ") = 8");
        return 8;
    }
}
