package com.velrevan.zikirifree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;

import com.velrevan.iab.IabResult;
import com.velrevan.iab.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InAppTest extends HostTest {

    /** Buys sku and answers the purchase screen as the billing stand-in does. */
    String buy(String sku) throws Exception {
        InApp.buyProduct(7, sku, "payload-" + sku);
        settle();
        // 4885 is the request code that InApp claims back in onActivityResult, as
        // otherRequestCodesAreLeftToTheActivity shows.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        assertEquals(4885, requestCode);
        Instrumentation.ActivityResult screen = billing.purchaseScreen();
        activity.onActivityResult(requestCode, screen.getResultCode(), screen.getResultData());
        return awaitCall("cplusCallBuyProductMethod(");
    }

    static Purchase purchase(String sku) throws Exception {
        return new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\",\"developerPayload\":\"p\"}", "c2ln");
    }

    @Test
    public void restoreQueriesInventoryAndDropsUnsignedPurchases() throws Exception {
        billing.setPaid(true);
        // zikiri_remove_ads is not consumable, so it stays owned, and the inventory query gets it
        // back from getPurchases.
        buy("zikiri_remove_ads");
        NativeGame.calls.clear();
        InApp.queryInventoryAsync();
        awaitCall("cplusCallGetProductID(5)");
        settle();
        assertFalse(NativeGame.calls.toString(), NativeGame.calls.toString().contains("cplusCallBuyProductMethod"));
    }

    @Test
    public void unpaidPurchaseReportsItsErrorCode() throws Exception {
        assertEquals("cplusCallBuyProductMethod(Error : -1005, , )", buy("zikiri_beads_100"));
    }

    @Test
    public void paidPurchaseWithoutTheAppKeyFailsVerification() throws Exception {
        billing.setPaid(true);
        assertEquals("cplusCallBuyProductMethod(Error : -1003, , )", buy("zikiri_beads_500"));
    }

    @Test
    public void otherRequestCodesAreLeftToTheActivity() throws Exception {
        InApp.buyProduct(7, "zikiri_beads_100", "payload");
        settle();
        // 10000 is left to the activity, and 4885 is claimed even when cancelled.
        assertFalse(InApp.getInstance().onActivityResult(10000, Activity.RESULT_OK, new Intent()));
        assertTrue(InApp.getInstance().onActivityResult(4885, Activity.RESULT_CANCELED, new Intent()));
    }

    @Test
    public void onlyProductsOneToFiveAreConsumable() throws Exception {
        assertFalse(InApp.isConsumable(purchase("zikiri_remove_ads")));
        for (int i = 1; i < 6; i++) {
            // Products 1 to 5 are the skus named by product.1 to product.5 in NativeGame.settings.
            assertTrue(InApp.isConsumable(purchase(NativeGame.settings.getProperty("product." + i))));
        }
        assertFalse(InApp.isConsumable(purchase("unknown")));
    }

    @Test
    public void gameServerRepliesOtherThanOneAreErrors() throws Exception {
        // The game server replies "0" because the signature does not verify, which InApp turns
        // into -4885.
        InApp.CheckVerifyDeveloperPayload(purchase("zikiri_beads_100"), false);
        assertEquals("cplusCallBuyProductMethod(Error : -4885, , )", awaitCall("cplusCallBuyProductMethod("));
        NativeGame.calls.clear();
        // A successful consume then asks for the purchase result. Nothing was verified for it, so
        // the server answers "Error : noResult" and InApp reports -4886.
        InApp.mConsumeFinishedListener.onConsumeFinished(purchase("zikiri_beads_100"), new IabResult(0, "consumed"));
        assertEquals("cplusCallBuyProductMethod(Error : -4886, , )", awaitCall("cplusCallBuyProductMethod("));
        NativeGame.calls.clear();
        // A failed consume passes the billing response code, here 8, straight through as the
        // error.
        InApp.mConsumeFinishedListener.onConsumeFinished(purchase("zikiri_beads_100"), new IabResult(8, "not owned"));
        assertEquals("cplusCallBuyProductMethod(Error : 8, , )", awaitCall("cplusCallBuyProductMethod("));
    }

    @Test
    public void tamperChecksReadSignaturesAndProcessesAndDestroyShowsItsMessage() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("0a1b"), new Signature("2c3d")};
        // The signature strings are joined in order with no separator.
        assertEquals("0a1b2c3d", InApp.getRetrieveSignature());

        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = "com.velrevan.zikirifree";
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "com.example.cheat";
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(game, other));
        // Each process name is followed by ";", the last one included.
        assertEquals("com.velrevan.zikirifree;com.example.cheat;", InApp.getRetrieveProcesses());

        InApp.destroyApp(0);
        // Must run before the timer fires, or the test JVM exits.
        stopExitTimers();
        assertEquals("초기화를 실패했습니다.(Signature Fail)", ShadowToast.getTextOfLatestToast());
        InApp.destroyApp(1);
        stopExitTimers();
        assertEquals("초기화를 실패했습니다.(Processes Fail)", ShadowToast.getTextOfLatestToast());
    }

    /** Interrupts destroyApp's timer before it ends the process, which here is the test JVM. */
    static void stopExitTimers() throws InterruptedException {
        int stopped = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Timer threads are found as nested or anonymous InApp classes by their class-name
            // prefix. Exactly one must be running after each destroyApp, so the earlier one must
            // already be gone.
            if (thread.getClass().getName().startsWith(InApp.class.getName() + "$")) {
                thread.interrupt();
                thread.join(1000);
                stopped++;
            }
        }
        assertEquals(1, stopped);
    }
}
