// Stand-in for the game's native C++ side, which is not here: Robolectric shadows of every
// cplusCall... native. Each call is recorded in order and printed; the user id and the product ids
// come from native-game.properties, and no IAP key is given.
package standin;

import com.velrevan.zikirifree.CrossShockHelper;
import com.velrevan.zikirifree.GameCenter;
import com.velrevan.zikirifree.Igaworks;
import com.velrevan.zikirifree.InApp;
import com.velrevan.zikirifree.UnityAdsHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class NativeGame {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static final Properties settings = new Properties();

    static {
        try (InputStream in = new FileInputStream("stubs/host/native-game.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void call(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
        System.out.println("native <- " + call);
    }

    @Implements(CrossShockHelper.class)
    public static class CrossShockHelperNative {
        @Implementation
        protected static void cplusCallcallBack(String error, String data) {
            call("cplusCallcallBack", error, data);
        }
    }

    @Implements(GameCenter.class)
    public static class GameCenterNative {
        @Implementation
        protected static void cplusCallgetRankMethod(long ranking, long score) {
            call("cplusCallgetRankMethod", ranking, score);
        }

        @Implementation
        protected static void cplusCallrevealAchievementMethod(long xp) {
            call("cplusCallrevealAchievementMethod", xp);
        }

        @Implementation
        protected static void cplusCallCloudCallback(int success, String cause) {
            call("cplusCallCloudCallback", success, cause);
        }
    }

    @Implements(InApp.class)
    public static class InAppNative {
        @Implementation
        protected static void cplusCallBuyProductMethod(String data, String signature, String detailData) {
            call("cplusCallBuyProductMethod", data, signature, detailData);
        }

        @Implementation
        protected String cplusCallGetIAPKey() {
            call("cplusCallGetIAPKey");
            return null; // no IAP key: the purchase signature check stays in force
        }

        @Implementation
        protected static String cplusCallGetProductID(int idx) {
            call("cplusCallGetProductID", idx);
            return settings.getProperty("product." + idx);
        }
    }

    @Implements(Igaworks.class)
    public static class IgaworksNative {
        @Implementation
        protected static void cplusCallcallBackCouopon(int nCoupon, String message) {
            call("cplusCallcallBackCouopon", nCoupon, message);
        }

        @Implementation
        protected static String cplusCallgetUserID() {
            call("cplusCallgetUserID");
            return settings.getProperty("userId");
        }

        @Implementation
        protected static void cplusCallcallBackAd(int nResult) {
            call("cplusCallcallBackAd", nResult);
        }
    }

    @Implements(UnityAdsHelper.class)
    public static class UnityAdsHelperNative {
        @Implementation
        protected static void cplusCallcallBackShow(boolean isSkipped) {
            call("cplusCallcallBackShow", isSkipped);
        }
    }
}
