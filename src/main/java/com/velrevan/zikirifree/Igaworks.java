/*
 * Connects the native game layer to the IGAWorks SDK for coupon redemption: configure starts the
 * SDK with the user ID that native code supplies. The two coupon methods then ask the game
 * server's reward endpoint, found under InApp.getUrl(), how many items to grant. Results go back
 * to native code through cplusCallcallBackCouopon as a count and a message, with -1 marking a
 * failed request, a bad response or an invalid coupon. m_nResult is static state shared by both
 * methods, and each resets it to zero before building a new total.
 */
package com.velrevan.zikirifree;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.coupon.IgawCoupon;
import com.igaworks.coupon.interfaces.CouponCallbackListener;
import com.igaworks.coupon.model.ValidationResultModel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class Igaworks {

    private static Context context = null;
    private static AppActivity app = null;//Activity
    private static Igaworks instance = null;
    /**
     * Running item total passed to native code. checkCouponReward resets it before parsing, and
     * showCoupon resets it before opening the dialog.
     */
    private static int m_nResult = 0;
    private static final String TAG = "IGAW_QA";

    public static Igaworks getInstance()
    {
        if(instance == null)
            instance = new Igaworks();
        return instance;
    }

    public void configure(final Context context) // 초기화
    {
        this.context = context;
        // The cast requires an AppActivity; app is used later for runOnUiThread and for the coupon
        // dialog.
        app = (AppActivity) this.context;

        IgawCommon.startApplication(context);
        // The user ID comes from native code, so the native library must be loaded before
        // configure runs.
        IgawCommon.setUserId(cplusCallgetUserID());

    }

    public static void checkCouponReward()
    {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AsyncHttpClient client = new AsyncHttpClient();

                RequestParams sendParams = new RequestParams();
                // The server identifies the player by the usn query parameter, which holds the
                // native user ID.
                sendParams.put("usn", cplusCallgetUserID());


                String url = InApp.getUrl() + "/php/igaworksCheckReword.php";

                client.get(url, sendParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        try {

                            // Decodes the body as UTF-8; a null body throws here and ends in the
                            // -1 branch below.
                            String result = EncodingUtils.getString(responseBody, 0, responseBody.length, "UTF-8");
                            Log.d(TAG, "checkCouponReward result : " + result);

                            // The reset makes this call report only this response's Quantity: for
                            // example, Result true with Quantity 5 reports 5, and Result false
                            // reports 0.
                            m_nResult = 0;

                            JSONObject json = new JSONObject(result);
                            boolean isSuccess = json.getBoolean("Result");
                            if (isSuccess) {
                                m_nResult += json.getInt("Quantity");
                            }

                            cplusCallcallBackCouopon(m_nResult, "");
                        } catch (Exception e) {
                            // Any parse failure, including a missing Result or Quantity key,
                            // reports -1 with an empty message.
                            cplusCallcallBackCouopon(-1, "");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // An HTTP failure also reports -1 with an empty message.
                        cplusCallcallBackCouopon(-1, "");
                    }
                });
            }

        });

    }

    public static void showCoupon()
    {
        // Reset on the calling thread before the UI work is queued, so the dialog flow starts
        // counting from zero.
        m_nResult = 0;
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Refreshed before the dialog opens, so the SDK gets the user ID native code
                // returns at this moment.
                IgawCommon.setUserId(cplusCallgetUserID());

                IgawCoupon.showCouponDialog(app, false, new CouponCallbackListener(){
                    @Override
                    public void run(Dialog dialog,  final ValidationResultModel validationResultModel) {

                        Log.d(TAG, "==================== 쿠폰 : " + validationResultModel.getMessage());

                        // Only a coupon the SDK reports as valid leads to the server check;
                        // otherwise native code gets -1 with the SDK's message.
                        if(validationResultModel.getResult()) {

                            try {
                                // Pauses 2 seconds on whichever thread runs this listener before
                                // querying the server.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            AsyncHttpClient client = new AsyncHttpClient();

                            RequestParams sendParams = new RequestParams();
                            sendParams.put("usn", cplusCallgetUserID());


                            String url = InApp.getUrl() + "/php/igaworksCheckReword.php";

                            client.get(url, sendParams, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                    try {

                                        String result = EncodingUtils.getString(responseBody, 0, responseBody.length, "UTF-8");
                                        Log.d(TAG, "offerwall result : " + result);

                                        JSONObject json = new JSONObject(result);
                                        boolean isSuccess = json.getBoolean("Result");
                                        // ResultMsg is read before Result is checked, so a
                                        // response without it reports -1 with Wrong Message! even
                                        // when Result is true.
                                        String failMsg = json.getString("ResultMsg");

                                        // Example: after the reset m_nResult is 0, so Result true
                                        // with Quantity 3 reports 3 with the coupon's message.
                                        // Result false reports 0 with the server's ResultMsg.
                                        if (isSuccess) {
                                            m_nResult += json.getInt("Quantity");
                                            cplusCallcallBackCouopon(m_nResult, validationResultModel.getMessage());
                                        } else {
                                            cplusCallcallBackCouopon(m_nResult, failMsg);
                                        }
                                    } catch (Exception e) {
                                        cplusCallcallBackCouopon(-1, "Wrong Message!");
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.d(TAG, "쿠폰 결과정보 전송 에러");
                                    // Reports -1 with the Throwable's message, which can be null.
                                    cplusCallcallBackCouopon(-1, error.getMessage());
                                }
                            });

                        }else{
                            cplusCallcallBackCouopon(-1, validationResultModel.getMessage());
                        }
                        // Runs in both branches right after the request is started, so the dialog
                        // closes without waiting for the server's reply.
                        dialog.cancel();
                    }
                });
            }
        });

    }

    /*c++ callback*/

    private static native void cplusCallcallBackCouopon(int nCoupon, String message);

    /**
     * Supplies the player's user ID; it is called in configure, before each coupon dialog and for
     * each reward request.
     */
    private static native String cplusCallgetUserID();

    private static native void cplusCallcallBackAd(int nResult);

    /*/c++ callback*/
}
