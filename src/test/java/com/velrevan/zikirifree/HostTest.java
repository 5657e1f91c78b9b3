package com.velrevan.zikirifree;

import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BillingService;
import standin.CrossShockServer;
import standin.GameServer;
import standin.NativeGame;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part before each test: services up, AppActivity started, native calls cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    protected BillingService billing;

    @Before
    public void startApp() throws Exception {
        GameServer.start();
        CrossShockServer.start();
        // The service is registered before setup(), so it can already be bound while the activity
        // is being created.
        billing = BillingService.register(RuntimeEnvironment.getApplication());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2b9d7f4e31");
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        awaitCall("cplusCallGetProductID(5)");
        NativeGame.calls.clear();
    }

    /** Runs the main looper until native code gets a call that starts with prefix, and returns it. */
    protected static String awaitCall(String prefix) throws InterruptedException {
        // 500 rounds of 20 ms give about ten seconds before the test fails, and the error lists
        // every call seen.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (NativeGame.calls) {
                for (String call : NativeGame.calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix + " in " + NativeGame.calls);
    }

    /** Lets queued and background work run for a while. */
    protected static void settle() throws InterruptedException {
        // 25 rounds of 20 ms give roughly half a second, with no condition checked.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
