/*
 * Exercises the CrossShock client through its SDK object and through CrossShockHelper, against
 * CrossShockServer, which records each form post as its page name, a space and the fields. newSdk
 * clears the SDK singleton before every test, so each test starts un-started and must call
 * gameStart first. Direct SDK calls report through the record callback into answers as error|data;
 * helper calls report through NativeGame.calls. Waits combine settle rounds with exact size
 * checks, so both a missing report and an extra one fail.
 */
package com.velrevan.zikirifree;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.fenravia.crossshock.CrossActivity;
import com.fenravia.crossshock.CrossShock;
import com.fenravia.crossshock.CrossShockHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.CrossShockServer;
import standin.NativeGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrossShockTest extends HostTest {

    /**
     * The error that every API answers with before gameStart has succeeded.
     */
    static final String NOT_STARTED = "먼저 gameStart 호출이 필요합니다";
    /**
     * Synchronized so that callbacks can add to it from any thread while the test reads it.
     */
    final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
    final CrossShock.ApiCallback record = new CrossShock.ApiCallback() {
        @Override
        public void onCompleted(String error, String data) {
            // A null error or null data is written as null, e.g. null|{...} for success or
            // message|null for a refusal.
            answers.add(error + "|" + data);
        }
    };

    @Before
    public void newSdk() {
        // Resets the singleton field to null, dropping the started state that a previous test
        // left.
        ReflectionHelpers.setStaticField(CrossShock.class, "self", null);
    }

    void gameStart() throws Exception {
        CrossShockHelper.gameStart();
        // Waits for the success report, then clears the calls so later waits see only new ones.
        awaitCall("cplusCallcallBack(null, {\"Result\":true");
        NativeGame.calls.clear();
    }

    String lastPost() {
        // The most recent post recorded by the server.
        return CrossShockServer.posts.get(CrossShockServer.posts.size() - 1);
    }

    void awaitAnswers(int count) throws Exception {
        awaitSize(answers, count);
    }

    static void awaitSize(List<String> list, int count) throws Exception {
        // Up to 500 settle rounds; the exact-size assertion then fails on too few or too many
        // entries and prints the list.
        for (int i = 0; i < 500 && list.size() < count; i++) {
            settle();
        }
        assertEquals(list.toString(), count, list.size());
    }

    @Test
    public void gameStartPostsKeysAndStarts() throws Exception {
        gameStart();
        // The posted user key must equal getUniqueID for this activity.
        String userKey = CrossShock.getUniqueID(activity);
        assertTrue(lastPost(), lastPost().startsWith("GameStart.aspx "));
        assertTrue(lastPost(), lastPost().contains("UserKey=" + userKey));
        assertTrue(lastPost(), lastPost().contains("AppKey=YOUR_CROSSSHOCK_APP_KEY"));
        assertTrue(CrossShock.getInstance().isStarted());
    }

    @Test
    public void nullKeysAreRefusedWithoutARequest() throws Exception {
        int posts = CrossShockServer.posts.size();
        // A null user key or a null app key is refused through the callback, with the user key
        // checked first; no post is made and the SDK stays un-started.
        CrossShock.getInstance().gameStart(null, "app", record);
        CrossShock.getInstance().gameStart("user", null, record);
        settle();
        assertEquals(posts, CrossShockServer.posts.size());
        assertFalse(CrossShock.getInstance().isStarted());
        assertEquals(Arrays.asList("userKey 값이 필요합니다|null", "appKey 값이 필요합니다|null"), answers);
    }

    @Test
    public void eachApiPostsItsForm() throws Exception {
        gameStart();
        CrossShock sdk = CrossShock.getInstance();
        sdk.getList(record);
        // Each call is awaited before the next one, so answers line up by index with the calls.
        awaitAnswers(1);
        assertEquals("null|{\"Result\":true,\"List\":[]}", answers.get(0));
        sdk.click("other.app", record);
        awaitAnswers(2);
        assertTrue(lastPost(), lastPost().startsWith("Click.aspx ") && lastPost().contains("destAppKey=other.app"));
        sdk.rankingFeed(99, record);
        awaitAnswers(3);
        assertTrue(lastPost(), lastPost().startsWith("RankingFeed.aspx ") && lastPost().contains("rankingFeed=99"));
        sdk.gameFeed(1, "슈렉", record);
        awaitAnswers(4);
        assertTrue(lastPost(), lastPost().startsWith("GameFeed.aspx ") && lastPost().contains("gameFeed=슈렉"));
        sdk.rewardCheck(0, record);
        awaitAnswers(5);
        assertEquals("null|{\"Result\":true,\"Reward\":1}", answers.get(4));
        // Characters that form encoding changes (+, =, & and %) must reach the server's record
        // unchanged.
        sdk.gameFeed(1, "1+1=2 & 50%", record);
        awaitAnswers(6);
        assertTrue(lastPost(), lastPost().contains("gameFeed=1+1=2 & 50%"));
        // An unknown page comes back with the HTTP status text as the error and null data.
        sdk.makePostRequest("/Missing.aspx", null, record);
        awaitAnswers(7);
        assertEquals("HTTP 404 Not Found|null", answers.get(6));
    }

    @Test
    public void callsBeforeGameStartAndBadValuesAnswerWithoutARequest() throws Exception {
        int posts = CrossShockServer.posts.size();
        CrossShock sdk = CrossShock.getInstance();
        // Before gameStart, all six calls answer at once, with no settle needed, with the
        // not-started error, and none of them posts.
        sdk.getList(record);
        sdk.click("other.app", record);
        sdk.rankingFeed("5", record);
        sdk.gameFeed("1", "feed", record);
        sdk.rewardCheck("1", record);
        sdk.crossShock(activity, record);
        for (String answer : answers) {
            assertEquals(NOT_STARTED + "|null", answer);
        }
        assertEquals(6, answers.size());
        answers.clear();

        gameStart();
        posts = CrossShockServer.posts.size();
        // After start, bad arguments are refused synchronously in call order: a null click key,
        // rankingFeed 0, -1 or a non-number, gameFeed type 0 or a non-number, a null feed, and
        // rewardCheck 2, -1 or a non-number. In other tests rankingFeed 99, gameFeed type 1 and
        // rewardCheck 0 are accepted.
        sdk.click(null, record);
        sdk.rankingFeed(0, record);
        sdk.rankingFeed("-1", record);
        sdk.gameFeed(0, "feed", record);
        sdk.gameFeed("1", null, record);
        sdk.rewardCheck(2, record);
        sdk.rewardCheck("-1", record);
        sdk.rankingFeed("ten", record);
        sdk.gameFeed("news", "feed", record);
        sdk.rewardCheck("yes", record);
        assertEquals(Arrays.asList("클릭한 AppKey 값이 필요합니다|null", "rankingFeed 매개변수값을 확인하여 주십시요|null",
                "rankingFeed 매개변수값을 확인하여 주십시요|null", "게임피드 종류를 확인하여 주십시요|null",
                "게임피드 값을 확인하여 주십시요|null", "보상완료 매개변수값을 확인하여 주십시요|null",
                "보상완료 매개변수값을 확인하여 주십시요|null", "rankingFeed 매개변수값을 확인하여 주십시요|null",
                "게임피드 종류를 확인하여 주십시요|null", "보상완료 매개변수값을 확인하여 주십시요|null"), answers);
        // Settling after the refusals shows that none of them posted later.
        settle();
        assertEquals(posts, CrossShockServer.posts.size());
    }

    @Test
    public void crossShockOpensThePageWithItsBridge() throws Exception {
        gameStart();
        // crossShock reports success with null data and starts CrossActivity from the game's
        // activity.
        CrossShockHelper.crossShock();
        awaitCall("cplusCallcallBack(null, null)");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrossActivity.class.getName(), opened.getComponent().getClassName());
        // The activity is built from the very intent that was started, so it gets the same extras.
        CrossActivity cross = Robolectric.buildActivity(CrossActivity.class, opened).setup().get();
        WebView webView = ReflectionHelpers.getField(cross, "crossWebView");
        ShadowWebView page = shadowOf(webView);
        assertEquals("http://www.partnerhub.example:9696/api", page.getLastLoadedUrl());
        // Both links are taken over: a link on the page's host loads in the WebView, and an
        // outside link is opened as a new activity with that URL.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.partnerhub.example:9696/api?more"));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://outside.example/page"));
        assertEquals("http://www.partnerhub.example:9696/api?more", page.getLastLoadedUrl());
        assertEquals("https://outside.example/page", shadowOf(cross).getNextStartedActivity().getDataString());

        page.pushEntryToHistory("http://www.partnerhub.example:9696/api");
        page.pushEntryToHistory("http://www.partnerhub.example:9696/api?more");
        // With two history entries, the back key goes back once in the WebView instead of closing
        // the page.
        assertTrue(cross.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, page.getGoBackInvocations());

        // The page's script bridge is registered under AndroidCS and exposes the SDK version, the
        // started state and both keys.
        CrossShockHandler bridge = (CrossShockHandler) page.getJavascriptInterface("AndroidCS");
        assertEquals("1.0", bridge.getSdkVersion());
        assertTrue(bridge.isStarted());
        assertEquals(CrossShock.getUniqueID(activity), bridge.getUserKey());
        assertEquals("YOUR_CROSSSHOCK_APP_KEY", bridge.getAppKey());
        // An empty target leaves the page open; a market link finishes the page and opens that
        // link with ACTION_VIEW from the game's activity.
        bridge.closeCrossActivityAndGo("");
        assertFalse(cross.isFinishing());
        bridge.closeCrossActivityAndGo("market://details?id=other.app");
        assertTrue(cross.isFinishing());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=other.app", market.getDataString());
        NativeGame.calls.clear();
        // After the page closes, a further null, null report reaches native code.
        awaitCall("cplusCallcallBack(null, null)");
    }

    @Test
    public void helperCallsReportToNative() throws Exception {
        gameStart();
        CrossShockHelper.getList();
        CrossShockHelper.click();
        CrossShockHelper.gameFeed();
        CrossShockHelper.rankingFeed();
        CrossShockHelper.rewardCheck();
        CrossShockHelper.rewardCheckClean();
        // Six helper calls give six reports; their completion order is not fixed, so digits are
        // masked to N and the list is sorted before comparing.
        awaitSize(NativeGame.calls, 6);
        List<String> reports = new ArrayList<String>();
        for (String call : NativeGame.calls) {
            reports.add(call.replaceAll("\\d+", "N"));
        }
        Collections.sort(reports);
        // One report is the click refusal, with the error in the first argument and null data.
        assertEquals(Arrays.asList("cplusCallcallBack(null, {\"Result\":true,\"Feeds\":N})",
                "cplusCallcallBack(null, {\"Result\":true,\"List\":[]})",
                "cplusCallcallBack(null, {\"Result\":true,\"RankingFeed\":N})",
                "cplusCallcallBack(null, {\"Result\":true,\"Reward\":N})",
                "cplusCallcallBack(null, {\"Result\":true,\"Reward\":N})",
                "cplusCallcallBack(클릭한 AppKey 값이 필요합니다, null)"), reports);
    }

    @Test
    public void activeCheckReportsOnceCrossActivityIsNoLongerOnTop() throws Exception {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // While CrossActivity is the top task, the check that crossShock starts stays silent for
        // 1.5 seconds.
        shadowOf(manager).setTasks(Collections.singletonList(task(CrossActivity.class.getName())));
        gameStart();
        CrossShockHelper.crossShock();
        awaitCall("cplusCallcallBack(null, null)");
        NativeGame.calls.clear();
        Thread.sleep(1500);
        settle();
        assertTrue(NativeGame.calls.toString(), NativeGame.calls.isEmpty());

        // Once AppActivity is on top, the check reports once, and nothing more follows in the next
        // 1.5 seconds.
        shadowOf(manager).setTasks(Collections.singletonList(task(AppActivity.class.getName())));
        awaitCall("cplusCallcallBack(null, null)");
        Thread.sleep(1500);
        settle();
        assertEquals(Collections.singletonList("cplusCallcallBack(null, null)"), NativeGame.calls);
    }

    @Test
    public void eachActiveCheckStopsItself() throws Exception {
        gameStart();
        CrossShockHelper.crossShock();
        // Each crossShock call replaces the static activeCheck thread; both the replaced thread
        // and the new one must end on their own within 10 settle rounds.
        Thread first = ReflectionHelpers.getStaticField(CrossShockHelper.class, "activeCheck");
        CrossShockHelper.crossShock();
        Thread second = ReflectionHelpers.getStaticField(CrossShockHelper.class, "activeCheck");
        for (int i = 0; i < 10 && (first.isAlive() || second.isAlive()); i++) {
            settle();
        }
        assertFalse(first.isAlive() || second.isAlive());
    }

    /**
     * Builds a running-task entry whose top activity is the named class in the game's package, for
     * ShadowActivityManager.setTasks.
     */
    static ActivityManager.RunningTaskInfo task(String top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.velrevan.zikirifree", top);
        return task;
    }
}
