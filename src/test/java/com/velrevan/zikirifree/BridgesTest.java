/*
 * Drives the bridges' static entry points as native code would and checks what they produce:
 * coupon results from GameServer reported back through NativeGame, analytics hits held until
 * dispatch, alarm-based local notifications, and the rewarded-video callback. The coupon helpers
 * wait for the callback and then clear NativeGame.calls, so each step sees only its own report.
 * Tests may change the userId setting, and restoreUserId puts back the value read when the test
 * object was built.
 */
package com.velrevan.zikirifree;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;
import java.util.Map;

import standin.GameServer;
import standin.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgesTest extends HostTest {

    /**
     * Read once per test instance, before any test changes it.
     */
    final String userId = NativeGame.settings.getProperty("userId");

    @After
    public void restoreUserId() {
        NativeGame.settings.setProperty("userId", userId);
    }

    /**
     * Opens the coupon dialog, types code into its edit field and presses the positive button,
     * then returns the one callback this triggers.
     */
    String redeem(String code) throws Exception {
        Igaworks.showCoupon();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(code);
        dialog.findViewById(android.R.id.button1).performClick();
        String call = awaitCall("cplusCallcallBackCouopon(");
        NativeGame.calls.clear();
        return call;
    }

    /**
     * Same wait-and-clear pattern as redeem, for the reward check, which needs no dialog.
     */
    String checkReward() throws Exception {
        Igaworks.checkCouponReward();
        String call = awaitCall("cplusCallcallBackCouopon(");
        NativeGame.calls.clear();
        return call;
    }

    @Test
    public void couponsReportTheServersQuantity() throws Exception {
        // The server holds a reward of 3 for the user, so redeeming reports quantity 3 with the
        // server's message; a later reward of 2 is reported by the check with an empty message.
        GameServer.reward(userId, 3);
        assertEquals("cplusCallcallBackCouopon(3, Coupon ZIKR-2026 accepted for " + userId + ".)", redeem("ZIKR-2026"));
        GameServer.reward(userId, 2);
        assertEquals("cplusCallcallBackCouopon(2, )", checkReward());
    }

    @Test
    public void couponRulesAndServerFailures() throws Exception {
        // Expected: a blank code is refused with -1 and a prompt, and an unknown code gives 0.
        // With an empty user id the check gives -1 and redeeming gives the Wrong Message! text. An
        // unknown user gives -1 for both, with whatever message comes back.
        assertEquals("cplusCallcallBackCouopon(-1, Please enter a coupon code.)", redeem(" "));
        assertEquals("cplusCallcallBackCouopon(0, No reward for " + userId + ")", redeem("NOTHING"));
        assertEquals("cplusCallcallBackCouopon(0, )", checkReward());
        NativeGame.settings.setProperty("userId", "");
        assertEquals("cplusCallcallBackCouopon(-1, )", checkReward());
        assertEquals("cplusCallcallBackCouopon(-1, Wrong Message!)", redeem("ZIKR"));
        NativeGame.settings.setProperty("userId", "not-a-user");
        assertEquals("cplusCallcallBackCouopon(-1, )", checkReward());
        assertTrue(redeem("ZIKR").startsWith("cplusCallcallBackCouopon(-1, "));
    }

    @Test
    public void analyticsHitsCarryTheirFieldsUntilDispatch() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
        // Hits dispatched by earlier tests are counted first, so only this test's four are
        // compared.
        int dispatched = analytics.getDispatchedHits().size();
        GoogleAnalyticsHelper.sendScreen("Main");
        GoogleAnalyticsHelper.sendEvent("game", "tap", "bead", 33);
        GoogleAnalyticsHelper.sendEcommerce("T-1", "Beads", "zikiri_beads_100", 0.99f);
        GoogleAnalyticsHelper.sendID("u-7");
        // Hits stay local until dispatch, in call order: screen view, event, ecommerce item,
        // sign-in event.
        List<Map<String, String>> hits = analytics.getLocalHits();
        assertEquals(4, hits.size());
        assertEquals("screenview", hits.get(0).get("&t"));
        assertEquals("Main", hits.get(0).get("&cd"));
        // Event fields are category &ec, action &ea, label &el and value &ev.
        assertEquals("game/tap/bead/33", hits.get(1).get("&ec") + "/" + hits.get(1).get("&ea") + "/" + hits.get(1).get("&el") + "/" + hits.get(1).get("&ev"));
        // The item hit carries the transaction id, name, code, the variation inapp, quantity 1 and
        // currency USD.
        assertEquals("T-1/Beads/zikiri_beads_100/inapp/1/USD", hits.get(2).get("&ti") + "/" + hits.get(2).get("&in") + "/"
                + hits.get(2).get("&ic") + "/" + hits.get(2).get("&iv") + "/" + hits.get(2).get("&iq") + "/" + hits.get(2).get("&cu"));
        // Compared with a tolerance because 0.99f widened to double is 0.9900000095367432, not
        // 0.99.
        assertEquals(0.99, Double.parseDouble(hits.get(2).get("&ip")), 0.001);
        // sendID records a UX / User Sign In event with the id in &uid.
        assertEquals("UX/User Sign In/u-7", hits.get(3).get("&ec") + "/" + hits.get(3).get("&ea") + "/" + hits.get(3).get("&uid"));
        GoogleAnalyticsHelper.dispatch();
        assertTrue(analytics.getLocalHits().isEmpty());
        // Dispatch moves exactly the four local hits to the dispatched list.
        assertEquals(dispatched + 4, analytics.getDispatchedHits().size());
    }

    @Test
    public void localPushFiresANotificationThatOpensTheGame() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long now = ShadowSystem.currentTimeMillis();
        // A delay of 3600 seconds must schedule the alarm 3,600,000 ms after now, with 2 seconds
        // of slack; the last argument is the notification id.
        Localpush.showLocalNotification("Time for zikr", 3600, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + 3600 * 1000, alarm.getTriggerAtMs(), 2000);
        alarms.fireAlarm(alarm);
        // Firing the alarm delivers the broadcast, and idling the looper lets the receiver post
        // the notification, which is found under id 1.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Zikiri Free", shadowOf(notification).getContentTitle().toString());
        assertEquals("Time for zikr", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens AppActivity.
        assertEquals(AppActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancellingByTagAndAllAndTheMissingId() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Schedules four alarms, tagged 0 to 3.
        for (int tag = 0; tag < 4; tag++) {
            Localpush.showLocalNotification("m" + tag, 60, tag);
        }
        // Cancelling tag 3 leaves three alarms. After tag 3 is scheduled again, cancelling all
        // with argument 9 leaves only that alarm, whose intent still carries notification_id 3.
        Localpush.cancelLocalNotification(3);
        assertEquals(3, alarms.getScheduledAlarms().size());
        Localpush.showLocalNotification("m3", 60, 3);
        Localpush.cancelAllLocalNotification(9);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getIntExtra("notification_id", -1));

        // A broadcast with no notification_id extra is posted under id 0.
        new LocalpushReceiver().onReceive(activity, new Intent().putExtra("message", "no id"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void rewardedVideoPlaysToItsCloseOnceItCanShow() throws Exception {
        // Two show requests must together produce exactly one callBackShow(false); the settle and
        // the exact list comparison below catch a second report.
        UnityAdsHelper.show();
        UnityAdsHelper.show();
        awaitCall("cplusCallcallBackShow(false)");
        settle();
        assertEquals("[cplusCallcallBackShow(false)]", NativeGame.calls.toString());
    }
}
