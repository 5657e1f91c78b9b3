/*
 * Exposes the CrossShock singleton to page JavaScript, registered by CrossActivity under the name
 * AndroidCS. Each annotated method either reads a value from the singleton or forwards a request
 * to it. Only methods marked @JavascriptInterface can be called from the page.
 */
package com.fenravia.crossshock;

import android.webkit.JavascriptInterface;

public class CrossShockHandler {

    @JavascriptInterface
    public String getSdkVersion(){
        return CrossShock.getInstance().getSdkVersion();
    }

    @JavascriptInterface
    public Boolean isStarted(){
        return CrossShock.getInstance().isStarted();
    }


    @JavascriptInterface
    public String getUserKey(){
        return CrossShock.getInstance().getUserKey();
    }

    @JavascriptInterface
    public String getAppKey(){
        return CrossShock.getInstance().getAppKey();
    }

    @JavascriptInterface
    public Integer getTargetAndroidSDK(){
        return CrossShock.getInstance().getTargetAndroidSDK();
    }

    @JavascriptInterface
    public void closeCrossActivityAndGo(String destinationUrl){
        // A null or empty URL is ignored, so the WebView stays open.
        if ((destinationUrl == null) || "".equals(destinationUrl)) {
            return;
        }
        CrossShock.getInstance().closeCrossActivityAndGo(destinationUrl);
    }

}
