/*
 * Shows the remote page at crossShockUrl full-screen in a WebView, with a spinner dialog while
 * pages load, and lets the page's JavaScript call a CrossShockHandler under the name AndroidCS.
 * onCreate sets up the WebView client, settings and bridge. It then registers this activity with
 * the CrossShock singleton before loading the page, so a later page call can ask the singleton to
 * finish this activity. Links to the same host stay in the WebView, other links go to outside
 * apps, and Back walks the WebView history before leaving.
 */
package com.fenravia.crossshock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CrossActivity extends Activity {

    WebView crossWebView;
    ProgressDialog progressDialog;

    private static final String crossShockUrl = "http://www.partnerhub.example:9696/api";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        crossWebView = new WebView(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Loading. Please wait...");

        crossWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the Cross-Shock server's pages get the AndroidCS bridge; other links open outside.
                if (Uri.parse(crossShockUrl).getHost().equals(Uri.parse(url).getHost())) {
                    // Because the method always returns true, the WebView never navigates on its
                    // own, so the same-host case must load the URL here explicitly.
                    view.loadUrl(url);
                } else {
                    // A URL with no host, such as a mailto: link, gives getHost() null, so equals
                    // is false and the URL is handed to whatever app handles its scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A redirect starts several page loads in a row, and this check keeps show from
                // being called on a dialog that is already visible.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });

        WebSettings webSettings = crossWebView.getSettings();
        // With no cache, every load of the page goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // JavaScript must be on for the page to reach the AndroidCS bridge added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        crossWebView.setInitialScale(100);
        crossWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        CrossShockHandler javaScriptHandler = new CrossShockHandler();
        crossWebView.addJavascriptInterface(javaScriptHandler, "AndroidCS");

        // This is registered before the page loads, so a page call to closeCrossActivityAndGo can
        // finish this activity.
        CrossShock.getInstance().setCrossActivity(this);
        crossWebView.loadUrl(crossShockUrl);

        setContentView(crossWebView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean bConsumed = false;
        // Back goes to the previous page while there is one. With no history left, the default
        // handling runs, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && crossWebView.canGoBack()) {
            crossWebView.goBack();
            bConsumed = true;
        } else {
            bConsumed = super.onKeyDown(keyCode, ev);
        }
        return bConsumed;
    }

}
