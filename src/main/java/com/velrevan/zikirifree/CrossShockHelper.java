/*
 * Bridges a native game layer to the CrossShock SDK: each static entry point moves to the
 * activity's UI thread, calls one SDK method and passes the callback's error and data strings
 * unchanged to the native cplusCallcallBack, logging whichever of the two is set. configure must
 * run first, because it stores the activity, the device ID and the Handler that later calls rely
 * on. When crossShock succeeds, an ActiveCheck thread uses that Handler to check about once a
 * second whether the SDK's CrossActivity is still a top activity. Once it is gone, the thread
 * tells native code with a null/null callback.
 */
package com.velrevan.zikirifree;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.fenravia.crossshock.CrossShock;

import java.util.List;

public class CrossShockHelper {
    /**
     * Static state is written through the instance in configure but read by the static methods, so
     * any call made before configure finds app null.
     */
    private static Context context = null;
    private static AppActivity app = null;//Activity
    private static CrossShockHelper instance = null;
    private static final String TAG = "Cross-Shock";
    /**
     * Reassigned on each successful crossShock callback so that it points to the newest poller.
     */
    private static ActiveCheck activeCheck;
    /**
     * The no-argument Handler constructor throws if the current thread has no Looper, so configure
     * must run on a thread that has one.
     */
    private static Handler mHandler;
    private static String mAppKey = "YOUR_CROSSSHOCK_APP_KEY";
    private static String mUserKey;

    /**
     * Creates the instance lazily, with no locking; all the state it touches is static anyway.
     */
    public static CrossShockHelper getInstance()
    {
        if(instance == null)
            instance = new CrossShockHelper();
        return instance;
    }

    /**
     * Must run before every static call. It casts the context to AppActivity, so any other Context
     * type throws ClassCastException, and it reads ANDROID_ID into mUserKey.
     */
    public void configure(final Context context) // 초기화
    {
        this.context = context;
        app = (AppActivity) this.context;
        mUserKey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Bound to the Looper of the thread running configure; ActiveCheck posts its visibility
        // checks here, so they run on that thread.
        mHandler = new Handler();
    }

    public static void gameStart() // 게임 시작
    {
        // The Runnable is only queued, so gameStart returns before the SDK request has even
        // started.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "gameStart");

                // The key sent to the SDK comes from CrossShock.getUniqueID, not from the mUserKey
                // read in configure.
                String userKey = CrossShock.getUniqueID(app);

                Log.v(TAG, "userKey : " + userKey);

                CrossShock.getInstance().gameStart(userKey, mAppKey, new CrossShock.ApiCallback() {
                    @Override
                    public void onCompleted(String error, String data) {
                        // Native code gets the raw pair before anything is logged; the branch
                        // below treats a non-null error as failure and then does not log data.
                        cplusCallcallBack(error, data);
                        if(error!=null)
                            Log.v(TAG, "[Main] gameStart: callback: error=" + error);
                        else
                            Log.v(TAG, "[Main] gameStart: callback: data=" + data);
                    }
                });
            }
        });
    }

    public static void getList() // 아이템 리스트
    {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CrossShock.getInstance().getList(new CrossShock.ApiCallback() {
                    @Override
                    public void onCompleted(String error, String data) {
                        cplusCallcallBack(error, data);
                        if(error!=null)
                            Log.v(TAG, "[Main] getList: callback: error=" + error);
                        else
                            Log.v(TAG, "[Main] getList: callback: data=" + data);
                    }
                });
            }
        });
    }

    public static void click()
    {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes null as the first argument to click.
                CrossShock.getInstance().click(null, new CrossShock.ApiCallback() {
                    @Override
                    public void onCompleted(String error, String data) {

                        cplusCallcallBack(error, data);

                        if(error!=null)
                            Log.v(TAG, "[Main] click: callback: error=" + error);
                        else
                            Log.v(TAG, "[Main] click: callback: data=" + data);
                    }
                });
            }
        });
    }

    public static void gameFeed()
    {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Sends a fixed id of 1 together with a fixed message string.
                CrossShock.getInstance().gameFeed(1, "슈렉, 마침내 피오나 공주를 만나다.", new CrossShock.ApiCallback() {
                    @Override
                    public void onCompleted(String error, String data) {
                        cplusCallcallBack(error, data);
                        if(error!=null)
                            Log.v(TAG, "[Main] gameFeed: callback: error=" + error);
                        else
                            Log.v(TAG, "[Main] gameFeed: callback: data=" + data);
                    }
                });
            }
        });
    }

    public static void rankingFeed()
    {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CrossShock.getInstance().rankingFeed(99, new CrossShock.ApiCallback() {
                    @Override
                    public void onCompleted(String error, String data) {

                        cplusCallcallBack(error, data);
                        if(error!=null)
                            Log.v(TAG, "[Main] rankingFeed: callback: error=" + error);
                        else
                            Log.v(TAG, "[Main] rankingFeed: callback: data=" + data);
                    }
                });
            }
        });
    }

    public static void rewardCheck()
    {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "rewardCheck");

                // rewardCheck and rewardCheckClean differ only in this integer argument: 0 here, 1
                // in rewardCheckClean.
                CrossShock.getInstance().rewardCheck(0, new CrossShock.ApiCallback() {
                    @Override
                    public void onCompleted(String error, String data) {

                        cplusCallcallBack(error, data);
                        if(error!=null)
                            Log.v(TAG, "[Main] rewardCheck: callback: error=" + error);
                        else
                            Log.v(TAG, "[Main] rewardCheck: callback: data=" + data);
                    }
                });
            }
        });
    }

    public static void rewardCheckClean()
    {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "rewardCheckClean");

                CrossShock.getInstance().rewardCheck(1, new CrossShock.ApiCallback() {
                    @Override
                    public void onCompleted(String error, String data) {

                        cplusCallcallBack(error, data);
                        if(error!=null)
                            Log.v(TAG, "[Main] rewardCheck: callback: error=" + error);
                        else
                            Log.v(TAG, "[Main] rewardCheck: callback: data=" + data);
                    }
                });
            }
        });
    }

    public static void crossShock() // 크로스샥 실행
    {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.v(TAG, "crossShock");

                // The SDK gets the activity so it can open its own window. Only the success branch
                // below starts the poller; an error result does not.
                CrossShock.getInstance().crossShock(app, new CrossShock.ApiCallback() {
                    @Override
                    public void onCompleted(String error, String data) {

                        cplusCallcallBack(error, data);
                        if(error!=null)
                            Log.v(TAG, "[Main] crossShock: callback: error=" + error);
                        else {
                            Log.v(TAG, "[Main] crossShock: callback: data=" + data);
                            // The window is open: poll until it is no longer on top.
                            activeCheck = new ActiveCheck();
                            activeCheck.start();
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks the task list until CrossActivity is no longer found on top, then notifies native
     * code once with (null, null).
     */
    static class ActiveCheck extends Thread
    {
        /**
         * Loop flag; stopThread flips it rather than setting it to false.
         */
        private boolean isPlay = true;
        /**
         * Guards the single notification. Several checks can be queued before the loop sees isPlay
         * change, and only the first one that finds the activity gone calls back.
         */
        private boolean isCallback = false;

        public void stopThread() {
            // Toggles isPlay. Starting from true, one call ends the loop after the current
            // sleep-and-post pass.
            isPlay = !isPlay;
        }

        @Override
        public void run() {
            super.run();

            // Each pass sleeps 1000 ms and then posts a check to mHandler; the check itself runs
            // on the Handler's thread, not on this one.
            while (isPlay){

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the pass continues and still posts a check.
                    e.printStackTrace();
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        boolean isActive = isActivityActive("com.fenravia.crossshock.CrossActivity");

                        Log.e(TAG, "run ============================== : " +  (isActive ? "true" : "false"));

                        // Example: tick 1 finds CrossActivity on top, so nothing happens. Tick 2
                        // finds it gone, sets isCallback, stops the loop and calls native code. A
                        // tick-3 check that was already queued sees isCallback true and does
                        // nothing.
                        if(!isActive && !isCallback) {
                            isCallback = true;

                            // Stops this thread, whichever one the static field holds now.
                            stopThread();

                            // Inside this anonymous Runnable, stopThread resolves to the enclosing
                            // ActiveCheck that posted it; the null/null pair is the signal that
                            // the window closed.
                            cplusCallcallBack(null, null);

                            Log.e(TAG, "stopThread =====================");
                        }
                    }
                });
            }
        }

        private ActivityManager activityManager() {
            // Uses the static context set in configure, so the thread depends on configure having
            // run.
            return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        public boolean isActivityActive(String classNm) {

            boolean bActive = false;
            // Asks for at most 100 tasks. On newer Android versions getRunningTasks can return
            // only the caller's own tasks.
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager().getRunningTasks(100);

            // Returns true at the first task whose top activity's class name exactly equals
            // classNm; an empty list or no match gives false. Only top activities are compared, so
            // a CrossActivity covered by another activity counts as inactive.
            for (int i = 0; i < taskInfo.size(); i++) {
                Log.i(TAG, "Activity : " +  taskInfo.get(i).topActivity.getClassName());

                if (taskInfo.get(i).topActivity.getClassName().equals(classNm)) {
                    bActive = true;
                    break;
                }
            }
            return bActive;
        }

        public void checkCrossShockActivity() {

            // One-shot form of the polling check. It calls native code before stopping and has no
            // isCallback guard, so each call that finds the activity absent notifies again.
            boolean isActive = isActivityActive("com.fenravia.crossshock.CrossActivity");

            Log.e(TAG, "isActivityActive : " + (isActive ? "true" : "false") );

            if(!isActive) {

                cplusCallcallBack(null, null);

                stopThread();
            }
        }
    }

    /**
     * Implemented in the native library; every SDK result and the window-closed signal arrive
     * there.
     */
    private static native void cplusCallcallBack(String error, String data);

}
