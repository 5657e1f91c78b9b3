/*
 * Checks the host activity end to end: after start every bridge holds the activity, sign-in
 * reaches GameCenter's connection callback, a cancelled purchase reaches native code as error
 * -1005, and destroy releases the billing helper.
 */
package com.velrevan.zikirifree;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AppActivityTest extends HostTest {

    @Test
    public void startConfiguresBridgesAndForwardsResultsAndDestroy() throws Exception {
        for (Class<?> bridge : new Class<?>[] {GameCenter.class, InApp.class, Igaworks.class, CrossShockHelper.class,
                GoogleAnalyticsHelper.class, Localpush.class, UnityAdsHelper.class}) {
            // Each bridge's static app field must be this very activity, compared by identity.
            assertSame(bridge.getSimpleName(), activity, ReflectionHelpers.getStaticField(bridge, "app"));
        }

        GameCenter.signIn();
        settle();
        assertTrue(ShadowLog.getLogsForTag("GAMECENTER_TAG").toString().contains("onConnected"));

        InApp.buyProduct(7, "zikiri_beads_100", "payload");
        settle();
        assertTrue(activity.getGameHelper().isSignedIn());
        // A cancelled result for the pending purchase maps to IabHelper's user-cancelled code
        // -1005, which InApp then reports to native code.
        activity.onActivityResult(4885, Activity.RESULT_CANCELED, new Intent());
        awaitCall("cplusCallBuyProductMethod(Error : -1005");

        controller.destroy();
        // After destroy InApp holds no helper, so the same result is no longer claimed.
        assertNull(ReflectionHelpers.getStaticField(InApp.class, "mHelper"));
        assertFalse(InApp.getInstance().onActivityResult(4885, Activity.RESULT_CANCELED, new Intent()));
    }
}
