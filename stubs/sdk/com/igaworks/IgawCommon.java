// Stand-in for the IGAWorks SDK, which is not served: it keeps the user that coupons are for.
package com.igaworks;

import android.content.Context;
import android.util.Log;

public class IgawCommon {

    private static String userId;

    /**
     * Only logs the package name here, where the IGAWorks SDK starts its session.
     */
    public static void startApplication(Context context) {
        Log.d("IgawCommon", "startApplication " + context.getPackageName());
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }
}
