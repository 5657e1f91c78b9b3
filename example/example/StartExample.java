// The start example: does the host's part and no more. It starts the servers' and the billing
// service's stand-ins, launches AppActivity under Robolectric (the native game's stand-in answering
// its natives), and prints the bridges it configured and the native calls that the start made.
package example;

import android.os.Looper;

import com.velrevan.zikirifree.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.BillingService;
import standin.CrossShockServer;
import standin.GameServer;
import standin.NativeGame;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The servers are started and billing is registered before the activity is built, so they
        // are in place when setup() runs onCreate and the bridges are configured.
        GameServer.start();
        CrossShockServer.start();
        BillingService.register(RuntimeEnvironment.getApplication());

        // setup() drives the activity through create, start and resume, so onCreate has run and
        // every bridge is configured by the time get() returns.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Waits until the recorded native calls include the product-ID request with argument 5,
        // giving up after 100 rounds of about 20 ms (roughly 2 seconds); the report below prints
        // either way.
        for (int i = 0; i < 100 && !NativeGame.calls.contains("cplusCallGetProductID(5)"); i++) {
            // Idling runs the main-looper tasks posted so far, and the sleep gives background
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("AppActivity started: " + activity.getClass().getName());
        for (String bridge : new String[] {"GameCenter", "InApp", "Igaworks", "CrossShockHelper",
                "GoogleAnalyticsHelper", "Localpush", "UnityAdsHelper"}) {
            // Each bridge keeps the activity in a static field named app; comparing by identity
            // shows whether configure(this) reached it.
            Object app = ReflectionHelpers.getStaticField(Class.forName("com.velrevan.zikirifree." + bridge), "app");
            System.out.println(bridge + (app == activity ? " configured with AppActivity" : " NOT configured"));
        }
        System.out.println("Native calls the start made: " + NativeGame.calls);
    }
}
